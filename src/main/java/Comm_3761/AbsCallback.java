/*
 * Gives each ICallbackres method overridden here an empty body, so a subclass overrides only the
 * results it needs; hashCode just defers to Object.
 */
package Comm_3761;

import java.util.List;

public abstract class AbsCallback implements ICallbackres
{

	@Override
	public int hashCode() {
		return super.hashCode();
	}

	// 成功
	@Override
	public void succeed(Object value)
	{

	}

	// 成功  list
	@Override
	public void succeed(List list) {

	}
	// 失败或返回提示
	@Override
	public void failed(String msg) {

	}

	@Override
	public void succeed(String value)
	{

	}

	@Override
	public void succeed(byte[] value,
                        DataParametersBean_3761 mDataParametersBean_3761)
	{

	}

}
