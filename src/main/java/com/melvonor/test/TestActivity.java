/*
 * Opens or creates a SQLite database file in the app's files directory, makes sure the Person
 * table exists, inserts six rows, then reads every row back and shows each one as a line in the
 * list view. All database work sits in one try block: any failure is logged and shown as a toast,
 * and the finally block closes the connection on both paths.
 */
package com.melvonor.test;

import SQLite3.Database;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TestActivity extends Activity {

  private ListView listView = null;

  @Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		if(listView == null) {
			listView = (ListView)findViewById(R.id.list_data);
		}

		// 数据库路径，位于应用的 files 目录内
		File dbPath = new File(getBaseContext().getFilesDir(), "MedicalDB1.db");
		// The file's parent directory must exist before open can create the database file inside
		// it.
		if(!dbPath.getParentFile().exists()){
			dbPath.getParentFile().mkdirs();
		}

		
		Database database = new Database();
		try{
			database.open(dbPath.getPath(), 6); // 以读写和创建方式打开数据库
			database.key("DB_KEY_PLACEHOLDER"); // 加密数据库密码
			database.rekey (""); // 清除数据库加密
			// "if not exists" makes this statement harmless on later launches, but the inserts
			// below have no such guard, so each onCreate adds six more rows.
			database.exec ("create table if not exists Person(_id integer primary key autoincrement, name text, age text, gender text)", null);
			Log.i("NativeTest", "create ok");
			database.exec ("insert into Person (name, age, gender) values('\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd1','','')", null);
			database.exec ("insert into Person (name, age, gender) values('\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd2','','')", null);
			database.exec ("insert into Person (name, age, gender) values('\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd3','','')", null);
			database.exec ("insert into Person (name, age, gender) values('\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd4','','')", null);
			database.exec ("insert into Person (name, age, gender) values('\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd5','','')", null);
			database.exec ("insert into Person (name, age, gender) values('\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd6','','')", null);
			// With select *, each row comes back as a String array in table column order, so _id
			// is the first item.
			Iterator iterator = database.get_table("select * from Person").rows.iterator();
			List<String> testItems = null;
			while(iterator.hasNext())
			{
				String[] rows = (String[]) iterator.next();
				if(testItems==null){
				    testItems = new ArrayList<String>();
				}
				// Each column is appended followed by two spaces, so a row {"1","a","",""} becomes
				// "1  a      ".
				StringBuilder sBuilder = null;
				for(String item : rows){
					if(sBuilder == null){
						sBuilder = new StringBuilder("");
					}
					sBuilder.append(item);
					sBuilder.append("  ");
				}
				testItems.add(sBuilder.toString());
			}
			
			ArrayAdapter<String> mArrayAdapter = new ArrayAdapter<String>(this,
											android.R.layout.simple_expandable_list_item_1, testItems);
			listView.setAdapter(mArrayAdapter);
		}catch (Exception e) {
			Log.i("NativeTest", String.valueOf(e));
			Toast.makeText(this, "数据库操作失败！", Toast.LENGTH_LONG).show();
		}finally {
			// close has its own try so that a failure while closing is only logged and does not
			// replace the outcome of the block above.
			try {
				database.close();
			} catch (Exception e) {
				Log.i("NativeTest", String.valueOf(e));
			}
		}
		
	}
}
