/*
 * Serializable bean carrying a byte-data callback, a returned frame and connection parameters
 * through plain getters and setters, which store and return the references with no checks.
 */
package Comm_3761;

import java.io.Serializable;

public class BackMessageBean implements Serializable
{
	private ICallbackBytaData callBack;// 回调函数
	private byte[] rec;// 返回帧
	private ConnPara connPara;



	public ICallbackBytaData getCallBack()
	{
		return callBack;
	}

	public void setCallBack(ICallbackBytaData callBack)
	{
		this.callBack = callBack;
	}

	public byte[] getRec()
	{
		return rec;
	}

	public void setRec(byte[] rec)
	{
		this.rec = rec;
	}


	public ConnPara getConnPara() {
		return connPara;
	}

	public void setConnPara(ConnPara connPara) {
		this.connPara = connPara;
	}
}
