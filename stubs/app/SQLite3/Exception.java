package SQLite3;

/**
 * 替身：代替原生 javasqlite 风格 JNI 封装（包名 SQLite3）中的异常类；原生部分不在树中。
 * 本替身把数据库操作交给 android.database.sqlite，出错时抛出本异常。
 * 调用方以 catch (SQLite3.Exception e) 捕获，因此它是受检异常（java.lang.Exception 的子类）。
 */
public class Exception extends java.lang.Exception {

	private static final long serialVersionUID = 1L;

	public Exception(String message) {
		super(message);
	}

	public Exception(String message, Throwable cause) {
		super(message, cause);
	}
}
