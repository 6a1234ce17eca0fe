// Stand-in for the Xiaomi game SDK's purchase order.
package com.xiaomi.gamecenter.sdk.entry;

/**
 * Four purchase order fields, each set by a setter.
 */
public class MiBuyInfo {
	public String cpOrderId;
	public String productCode;
	public int count;
	public String cpUserInfo;

	public void setCpOrderId(String cpOrderId) {
		this.cpOrderId = cpOrderId;
	}

	public void setProductCode(String productCode) {
		this.productCode = productCode;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public void setCpUserInfo(String cpUserInfo) {
		this.cpUserInfo = cpUserInfo;
	}
}
