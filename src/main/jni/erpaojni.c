#include <jni.h>

/* ErPaoShouActivity.GetEPSignature: fetches the app's signature through the activity's own
   getSignature(), which stores it in the signature field. A Java exception is left pending,
   so it is thrown on return. */
JNIEXPORT void JNICALL
Java_com_torteno_erzhanjuji_ErPaoShouActivity_GetEPSignature(JNIEnv *env, jobject thiz)
{
	jclass cls = (*env)->GetObjectClass(env, thiz);
	jmethodID getSignature = (*env)->GetMethodID(env, cls, "getSignature", "()Ljava/lang/String;");
	if (getSignature == NULL) {
		return;
	}
	jobject signature = (*env)->CallObjectMethod(env, thiz, getSignature);
	if (signature != NULL) {
		(*env)->DeleteLocalRef(env, signature);
	}
	(*env)->DeleteLocalRef(env, cls);
}
