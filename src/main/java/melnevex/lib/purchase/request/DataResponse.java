package melnevex.lib.purchase.request;

import org.a.a.a.i;
import org.a.a.a.m;

@i(ignoreUnknown = true)
public abstract class DataResponse<T> {

	@m("data")
	private T data;
	
	public T getData() {
		return data;
	}
	
}
