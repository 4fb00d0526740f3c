package SQLite3;

/**
 * 替身：代替原生 javasqlite 风格 JNI 封装中的行回调接口；原生部分不在树中。
 * 树中只把它用作 Database.exec(String, Callback) 的参数类型，且实参总是 null，
 * 所以这里不声明任何方法，exec 也不会回调它。
 */
public interface Callback {
}
