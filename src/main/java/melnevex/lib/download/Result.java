package melnevex.lib.download;

/**
 * Outcome of a request: a value, a message and a success flag, all set only by the constructor.
 * The failure factory always gives a null value.
 */
public class Result<E> {

	private E value;
	private String message;
	private boolean success;

	public Result(E value, String message, boolean success) {
		super();
		this.value = value;
		this.message = message;
		this.success = success;
	}

	public static <E> Result<E> success(E value, String message) {
		return new Result<E>(value, message, true);
	}

	public static <E> Result<E> failure(String message) {
		return new Result<E>(null, message, false);
	}

	public E getValue() {
		return value;
	}

	public boolean isSuccess() {
		return success;
	}

	public String getMessage() {
		return message;
	}

}
