/*
 * One-method interface that hands a single yes-or-no result back.
 */
package permissions.tools;

/**
 * 隐私政策弹框的结果回调
 */
public interface ITipsResultCallback {
    void onResult(boolean isAgreed);
}
