/*
 * Shows every device value it is told about as a description and value row in a table ordered by
 * numeric id. The data map outlives the view: onChangeValue always updates mRowsDataMap. It
 * touches rows only while a view exists, updating the row of a known id or adding one.
 * onCreateView rebuilds all rows from the map, and onDestroyView drops the row references and
 * order list so the next view starts empty.
 */
package group.vympel.hygrovisionbl;

import android.location.Location;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class TerminalFragment extends Fragment implements DeviceData.ManagerCallback {

	private static final String TAG = "TerminalLogs";

	String LocationGPS = "поиск";
	private TableLayout mTableLayout;
	/**
	 * True from onCreateView to onDestroyView; guards each access to the table views.
	 */
	private boolean onViewCreate = false;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
							 Bundle savedInstanceState) {

		Log.d(TAG, "onCreateView");
		View view = inflater.inflate(R.layout.fragment_terminal, container, false);
		mTableLayout = view.findViewById(R.id.tableTerminal);
		// The order list was cleared in onDestroyView, so the top id restarts at 0; map order is
		// arbitrary, but addRow places each row by its id.
		mMaxIdx = 0;
		for (Map.Entry<String, RowData> row :mRowsDataMap.entrySet()){
			addRow(row.getKey(), row.getValue().name, row.getValue().value,
					row.getValue().idInt);
		}
		onViewCreate = true;
		return view;
	}

	@Override
	public void onChangeValue(DeviceData.ValueCard valueCard) {

		// An id seen before keeps its stored idInt; only description and value are replaced.
		if (mRowsDataMap.containsKey(valueCard.getId())) {
			mRowsDataMap.get(valueCard.getId()).name = valueCard.getDescription();
			mRowsDataMap.get(valueCard.getId()).value = valueCard.value_u;
		} else mRowsDataMap.put(valueCard.getId(), new RowData(valueCard.getDescription(),
				valueCard.value_u, valueCard.getIdInt()));

		if (onViewCreate) {
			if (mTableRows.containsKey(valueCard.getId()))  // обновилась текущая строка
				updateRow(valueCard.getId(), valueCard.value_u);
			else addRow(valueCard.getId(), valueCard.getDescription(), valueCard.value_u,
					valueCard.getIdInt());
		}
	}

	/**
	 * Last known description, value and sort key of one id, kept while no view exists.
	 */
	private class RowData {
		public String name;
		public String value;
		public int idInt;

		public RowData() {
		}

		public RowData (String n, String v, int i) {
			name = n;
			value = v;
			idInt = i;
		}
	}

	/**
	 * mMaxIdx is the largest idInt shown; mTableMap lists idInts in the order their rows appear;
	 * mTableRows finds a row by string id.
	 */
	private int mMaxIdx = 0;
	private HashMap<String, TableRow> mTableRows = new HashMap<>();
	private HashMap<String, RowData> mRowsDataMap = new HashMap<>();
	private LinkedList<Integer> mTableMap = new LinkedList<>();

	private void addRow(String id, final String name, final String val, int idInt) {
		// Inflated with no parent, so the row is attached only by the addView below.
		TableRow tableRow = (TableRow) LayoutInflater.from(getActivity()).inflate(R.layout.terminal_table_row, null);
		TextView tvDescription = tableRow.findViewById(R.id.text_view_description);
		TextView tvValue = tableRow.findViewById(R.id.text_view_value);
		tvDescription.setText(name);
		tvValue.setText(val);


		// An idInt larger than any shown goes to the end.
		if (mMaxIdx < idInt) {
			mMaxIdx = idInt;
			mTableMap.addLast(idInt);
			mTableLayout.addView(tableRow);
		}
		else {
			// Otherwise the row goes between the first neighbours below and above it, or first
			// when no gap fits, including an idInt equal to a shown one. View indexes are one
			// above list indexes, so one child is kept ahead of the rows. Example: list 2,5,9 and
			// idInt 7 give i = 1, list index 2, view index 3.
			int inTableIdx = 1;
			if (mTableMap.size() > 1)
				for (int i = 0;  i < mTableMap.size()-1; i++)
					if (mTableMap.get(i) < idInt && mTableMap.get(i + 1) > idInt) {
						inTableIdx = i + 2;
						break;
					}
			mTableMap.add(inTableIdx - 1, idInt);
			mTableLayout.addView(tableRow, inTableIdx);
		}
		mTableRows.put(id, tableRow);
	}

	/**
	 * Only the value text changes; the description set by addRow stays.
	 */
	private void updateRow(String id, final String val) {
		if (mTableRows.containsKey(id)&&mTableRows.get(id)!=null) {
			((TextView) mTableRows.get(id).
					findViewById(R.id.text_view_value)).setText(val);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		updateListView();
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.d(TAG, "onPause");
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		Log.d(TAG, "onDestroyView");
		// Clearing these lets the next onCreateView rebuild rows from mRowsDataMap without stale
		// view references.
		onViewCreate = false;
		mTableRows.clear();
		mTableMap.clear();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy");
	}

	@Override
	public void onDetach() {
		super.onDetach();
		Log.d(TAG, "onDetach");

	}

	/**
	 * Keeps the last non-null text; LocationGPS starts as "поиск".
	 */
	public void  setLocation(String text) {
		if(text==null) return;
		LocationGPS = text;
	}

	public void changeStatusGps(int status) {
	}

	public void changeStatusNet(int status) {
	}

	public void setLocationEnable(boolean gpsEnable, boolean netEnable) {
	}

	private String formatLocation(Location location) {
		if (location == null)
			return "";
		return String.format(
				"Coordinates: lat = %1$.4f, lon = %2$.4f, time = %3$tF %3$tT",
				location.getLatitude(), location.getLongitude(), new Date(
						location.getTime()));
	}

	public void showLocation(Location location) {
		if (location == null)
			return;
	}

	public void updateListView() {
	}
}
