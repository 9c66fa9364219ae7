/*
 * Keeps a local history of notifications and shows it with the newest first. When the screen is
 * opened with a "title" extra on a fresh start, that notification is first written to an SQLite
 * table with a formatted timestamp. Every stored row is then read back into
 * NotificationHistoryAdapter, and a tip is shown when the table is empty. DBAdapter wraps the
 * database: open() must be called before insert or getAll, and close() runs in onDestroy.
 */
package com.sollavo.crazyad.activity;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sollavo.crazyad.R;
import com.sollavo.crazyad.utils.Utils;
import com.sollavo.crazyad.widget.HeaderBar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class NotificationHistoryActivity extends BaseActivity {
	private HeaderBar mHeaderBar;
	private ListView mListView;
	private DBAdapter mDBAdapter;
	private NotificationHistoryAdapter mAdapter;
	private TextView noHistory;

	private View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.left_btn:
				finish();
				overridePendingTransition(R.anim.slide_right_in,
						R.anim.slide_right_out);
			}
		}
	};

	/**
	 *加载历史消息
	 */
	private boolean loadHistory() {
		// Returns true only when the query succeeds and yields at least one row; a query that
		// throws SQLException leaves the cursor null and returns false.
		boolean hasHistory = false;
		Cursor cursor = null;
		try {
			cursor = mDBAdapter.getAll();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		if (cursor != null && cursor.getCount() > 0) {
			hasHistory = true;
			// Each row is passed to addItem, which inserts at the front, so the cursor's last row
			// appears at the top of the list.
			while (cursor.moveToNext()) {
				String title = cursor.getString(cursor.getColumnIndex(mDBAdapter.TITLE));
				String description = cursor.getString(cursor
						.getColumnIndex(mDBAdapter.DESCRIPTION));
				String date = cursor.getString(cursor.getColumnIndex(mDBAdapter.DATE));
				mAdapter.addItem(title, description, date);
			}
		}
		// The cursor is closed on both the empty and non-empty paths once all rows are copied.
		if (cursor != null) {
			cursor.close();
		}
		return hasHistory;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notification_history);
		mListView = (ListView) findViewById(R.id.listview);
		noHistory = (TextView) findViewById(R.id.tips);
		
		//新建或打开数据库
		mDBAdapter = new DBAdapter(this);
		mAdapter = new NotificationHistoryAdapter(this);
		mListView.setAdapter(mAdapter);
		// Opening here, before the insert and the load below, is required because DBAdapter's db
		// field stays null until open() runs.
		mDBAdapter.open();
		
		//获取最新消息，并插入数据库
		Intent intent = getIntent();
		String title = intent.getStringExtra("title");
		String description = intent.getStringExtra("description");
		// The null savedInstanceState check keeps a recreated activity, for example after
		// rotation, from inserting the same notification a second time.
		if(savedInstanceState == null && Utils.isNotBlankString(title)){
			// The pattern gives year, month and day without zero padding, then 12-hour time and an
			// AM/PM marker, all in the default locale.
			SimpleDateFormat sdf=new SimpleDateFormat("yyyy年M月d日 h:mm a");
			mDBAdapter.insert(title, description, sdf.format(new Date()));
		}
		
		mHeaderBar = (HeaderBar) findViewById(R.id.header_bar);
		mListView = (ListView) findViewById(R.id.listview);
		mHeaderBar.setLeftButtonOnClickedListener(listener, -1);
		
		// run() rather than start() executes the body on the calling main thread, so the history
		// is loaded and the tip's visibility is set before onCreate returns.
		new Thread(new Runnable(){
			@Override
			public void run() {
				if(!loadHistory()){
					noHistory.setVisibility(View.VISIBLE);
				}	
			}
		}).run();
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mDBAdapter.close();
	}

	/**
	 * Inner class tied to the activity; its db field is valid only between open() and close().
	 */
	private class DBAdapter {
		private static final String DATABASE_NAME = "notification_history.db";
		private static final String DATABASE_TABLE = "notification_history";
		private static final String TITLE = "title";
		private static final String DESCRIPTION = "description";
		private static final String DATE = "date";
		/**
		 * Raising this version triggers onUpgrade, which drops the table and recreates it empty,
		 * so all stored history is lost.
		 */
		private static final int DATABASE_VERSION = 1;

		private SQLiteDatabase db;
		private final Context context;
		private DatabaseHelper DBHelper;

		public DBAdapter(Context ctx) {
			this.context = ctx;
			DBHelper = new DatabaseHelper(context);
		}

		private class DatabaseHelper extends SQLiteOpenHelper {
			public DatabaseHelper(Context context) {
				super(context, DATABASE_NAME, null, DATABASE_VERSION);
			}

			@Override
			public void onCreate(SQLiteDatabase db) {
				// key_id INTEGER PRIMARY KEY is SQLite's rowid alias, so each insert that omits it
				// receives a new increasing id automatically.
				String query = "create table " + DATABASE_TABLE
						+ " (key_id INTEGER PRIMARY KEY, " + TITLE + " TEXT, "
						+ DESCRIPTION + " TEXT, " + DATE + " TEXT );";
				Log.e("!!!!", "onCreate:" + query);
				db.execSQL(query);
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion,
					int newVersion) {
				db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
				onCreate(db);
			}
		}

		// ---closes the database---
		public void close() {
			DBHelper.close();
		}

		public Cursor getAll() {
			// The query selects all columns and sets no ORDER BY, so the row order is whatever
			// SQLite returns.
			return db.query(DATABASE_TABLE, null, null, null, null, null, null);
		}
		
		public long insert(String title, String description, String date) {
			ContentValues initialValues = new ContentValues();
			initialValues.put(TITLE, title);
			initialValues.put(DESCRIPTION, description);
			initialValues.put(DATE, date);
			// The result stays -1 both when SQLiteDatabase.insert reports failure and when it
			// throws; otherwise it is the new row id.
			long ret = -1;
			try {
				ret = db.insert(DATABASE_TABLE, null, initialValues);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return ret;
		}

		// ---opens the database---
		public SQLiteDatabase open() throws SQLException {
			// getWritableDatabase creates the file and runs DatabaseHelper.onCreate the first
			// time.
			db = DBHelper.getWritableDatabase();
			return db;
		}
	}

	/**
	 * Keeps items in memory only, newest first; nothing here writes back to the database.
	 */
	static class NotificationHistoryAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private List<NotificationModel> mList;

		public NotificationHistoryAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
			this.mList = new ArrayList<NotificationHistoryAdapter.NotificationModel>();
		}

		public void addItem(String title, String description,String date) {
			mList.add(0, new NotificationModel(title, description, date));
		}

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public Object getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder;
			// Recycled rows reuse the TextViews cached in their tag, so findViewById runs only
			// once per inflated row.
			if (convertView == null) {
				holder = new Holder();
				convertView = mInflater.inflate(
						R.layout.notification_history_item, null);
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.description = (TextView) convertView
						.findViewById(R.id.description);
				holder.date = (TextView) convertView.findViewById(R.id.date);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			NotificationModel model = (NotificationModel) getItem(position);
			holder.title.setText(model.title);
			holder.description.setText(model.description);
			holder.date.setText(model.date);
			return convertView;
		}

		private static class Holder {
			TextView title;
			TextView date;
			TextView description;
		}

		public class NotificationModel {
			public String title;
			public String description;
			public String date;

			public NotificationModel(String title, String description,
					String date) {
				this.title = title;
				this.description = description;
				this.date = date;
			}

		}
	}
}
