/*
 * open() closes any handle it already holds and keeps the new worker thread only once the file has
 * opened, shutting it down otherwise; exec and get_table then do their work through run() on that
 * worker, so after close(), or after a failed open, a call ends in SQLite3.Exception "database not
 * open".
 */
package SQLite3;

import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.regex.Pattern;

/**
 * 替身：代替原生 javasqlite 风格 JNI 封装（包名 SQLite3）的数据库句柄；原生部分（.so）不在树中。
 * 这里把工作交给 Android 自带的 android.database.sqlite（Robolectric 下也能运行）。
 *
 * 没有页加密：key()/rekey() 只接受参数，什么也不改变；数据库文件始终是普通 SQLite 文件。
 *
 * 与原封装一致的行为：
 * - 一个 Database 就是一条连接，所有方法 synchronized，可被多个线程共用；
 * - 每个句柄的语句都在它自己的一个工作线程上执行，所以 exec("begin;") 开始的事务属于整个句柄
 *   （而不是调用线程），之后任何线程的语句都在该事务内，直到 exec("commit;")/("rollback;")；
 * - get_table 的单元格为文本，SQL NULL 为 null；get_table(sql, args) 做 sqlite3_mprintf 式替换
 *   （%q 取下一个参数并把单引号加倍，%Q 同上再加单引号、null 为 NULL，%s 原样，%% 为 %），args 为 null 时不替换；
 * - open(path, mode)：mode 位 1=只读，2=读写，4=不存在时创建（6 = 读写+创建）；不带 4 时文件必须已存在。
 * exec 只执行一条语句（末尾分号可有可无），不产生回调（Callback 实参总是 null）。
 * 不会删除损坏或无法识别的文件（Android 默认的错误处理会删除，这里换成了不做任何事的处理器）。
 */
public class Database {

	private static final Pattern BEGIN = Pattern.compile(
			"\\s*begin(\\s+(deferred|immediate|exclusive))?(\\s+transaction)?\\s*;?\\s*",
			Pattern.CASE_INSENSITIVE);
	private static final Pattern COMMIT = Pattern.compile(
			"\\s*(commit|end)(\\s+transaction)?\\s*;?\\s*", Pattern.CASE_INSENSITIVE);
	private static final Pattern ROLLBACK = Pattern.compile(
			"\\s*rollback(\\s+transaction)?\\s*;?\\s*", Pattern.CASE_INSENSITIVE);

	/** 不删除文件、不做任何事的损坏处理器 */
	private static final DatabaseErrorHandler KEEP_FILE = db -> { };

	private SQLiteDatabase db;
	private ExecutorService worker;

	public synchronized void open(String filename, int mode) throws Exception {
		close();
		boolean readOnly = (mode & 1) != 0 && (mode & 2) == 0;
		boolean create = (mode & 4) != 0 || (mode & 7) == 0;
		final int flags = SQLiteDatabase.NO_LOCALIZED_COLLATORS
				| (readOnly ? SQLiteDatabase.OPEN_READONLY : SQLiteDatabase.OPEN_READWRITE)
				| (create && !readOnly ? SQLiteDatabase.CREATE_IF_NECESSARY : 0);
		ExecutorService w = Executors.newSingleThreadExecutor(r -> {
			Thread t = new Thread(r, "SQLite3 " + filename);
			t.setDaemon(true);
			return t;
		});
		try {
			db = run(w, () -> {
				SQLiteDatabase d = SQLiteDatabase.openDatabase(filename, null, flags, KEEP_FILE);
				try {
					// 不用 WAL：应用会直接复制/替换 .db 文件（数据修复），数据必须都在主文件里
					d.disableWriteAheadLogging();
				} catch (RuntimeException ignored) {
				}
				return d;
			});
			worker = w;
		} finally {
			if (worker != w) {
				w.shutdown();
			}
		}
	}

	/** 没有页加密：接受并忽略 */
	public synchronized void key(String key) throws Exception {
		checkOpen();
	}

	/** 没有页加密：接受并忽略 */
	public synchronized void rekey(String key) throws Exception {
		checkOpen();
	}

	public synchronized void exec(final String sql, Callback cb) throws Exception {
		final SQLiteDatabase d = checkOpen();
		run(worker, () -> {
			if (BEGIN.matcher(sql).matches()) {
				if (d.inTransaction()) {
					throw new IllegalStateException("cannot start a transaction within a transaction");
				}
				d.beginTransactionNonExclusive();
			} else if (COMMIT.matcher(sql).matches()) {
				if (!d.inTransaction()) {
					throw new IllegalStateException("cannot commit - no transaction is active");
				}
				d.setTransactionSuccessful();
				d.endTransaction();
			} else if (ROLLBACK.matcher(sql).matches()) {
				if (!d.inTransaction()) {
					throw new IllegalStateException("cannot rollback - no transaction is active");
				}
				d.endTransaction();
			} else {
				d.execSQL(sql);
			}
			return null;
		});
	}

	public synchronized TableResult get_table(final String sql) throws Exception {
		final SQLiteDatabase d = checkOpen();
		return run(worker, () -> {
			TableResult result = new TableResult();
			try (Cursor c = d.rawQuery(sql, null)) {
				result.column = c.getColumnNames();
				while (c.moveToNext()) {
					String[] row = new String[result.column.length];
					for (int i = 0; i < row.length; i++) {
						row[i] = cell(c, i);
					}
					result.rows.add(row);
				}
			}
			return result;
		});
	}

	public synchronized TableResult get_table(String sql, String[] args) throws Exception {
		return get_table(args == null ? sql : format(sql, args));
	}

	public synchronized void close() throws Exception {
		if (worker == null) {
			return;
		}
		final SQLiteDatabase d = db;
		ExecutorService w = worker;
		db = null;
		worker = null;
		try {
			run(w, () -> {
				// 与 sqlite3_close 一样，未提交的事务被回滚
				if (d.inTransaction()) {
					d.endTransaction();
				}
				d.close();
				return null;
			});
		} finally {
			w.shutdown();
		}
	}

	private SQLiteDatabase checkOpen() throws Exception {
		if (db == null) {
			throw new Exception("database not open");
		}
		return db;
	}

	/** 在本句柄的工作线程上执行，把 Android 的异常转成 SQLite3.Exception */
	private static <T> T run(ExecutorService w, Callable<T> task) throws Exception {
		Future<T> future;
		try {
			future = w.submit(task);
		} catch (RejectedExecutionException e) {
			throw new Exception("database not open", e);
		}
		try {
			return future.get();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new Exception("interrupted", e);
		} catch (ExecutionException e) {
			Throwable cause = e.getCause() != null ? e.getCause() : e;
			throw new Exception(String.valueOf(cause.getMessage()), cause);
		}
	}

	/** 单元格转文本：NULL 为 null，REAL 按 SQLite 的 %!.15g 文本形式 */
	private static String cell(Cursor c, int i) {
		switch (c.getType(i)) {
		case Cursor.FIELD_TYPE_NULL:
			return null;
		case Cursor.FIELD_TYPE_FLOAT:
			String s = String.format(Locale.ROOT, "%.15g", c.getDouble(i));
			int e = s.indexOf('e');
			String mantissa = e < 0 ? s : s.substring(0, e);
			if (mantissa.indexOf('.') >= 0) {
				mantissa = mantissa.replaceAll("0+$", "");
				if (mantissa.endsWith(".")) {
					mantissa += "0";
				}
			}
			return e < 0 ? mantissa : mantissa + s.substring(e);
		case Cursor.FIELD_TYPE_BLOB:
			return new String(c.getBlob(i), StandardCharsets.UTF_8);
		default:
			return c.getString(i);
		}
	}

	/** sqlite3_mprintf 式替换：%q %Q %s %% */
	static String format(String sql, String[] args) {
		StringBuilder out = new StringBuilder(sql.length() + 16);
		int next = 0;
		for (int i = 0; i < sql.length(); i++) {
			char ch = sql.charAt(i);
			char f = i + 1 < sql.length() ? sql.charAt(i + 1) : 0;
			// A % followed by anything other than %, q, Q or s, such as %d, is copied as it stands
			// here, whereas sqlite3_mprintf would format it.
			if (ch != '%' || (f != '%' && f != 'q' && f != 'Q' && f != 's')) {
				out.append(ch);
				continue;
			}
			i++;
			if (f == '%') {
				out.append('%');
				continue;
			}
			String arg = next < args.length ? args[next] : null;
			next++;
			if (f == 'q') {
				out.append(arg == null ? "(NULL)" : arg.replace("'", "''"));
			} else if (f == 'Q') {
				out.append(arg == null ? "NULL" : "'" + arg.replace("'", "''") + "'");
			} else {
				out.append(arg == null ? "" : arg);
			}
		}
		return out.toString();
	}
}
