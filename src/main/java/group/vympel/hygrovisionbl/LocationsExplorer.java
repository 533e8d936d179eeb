/*
 * Activity for editing a list of named places. The caller passes a string array under "locations",
 * and OK sends the edited list back under the same key. Cancel returns RESULT_CANCELED with no
 * data. Tapping a row selects it and copies its name and "lat;lon;radius" into the edit fields,
 * which turns Add into Edit and enables Delete. The GPS listener keeps the latest fix and provider
 * status, and the update button copies that fix into the location field. Every list change goes
 * through updateLocationsListView, which rebuilds the rows and clears the selection.
 */
package group.vympel.hygrovisionbl;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Locale;

// экран редактирования списка сохранённых мест
public class LocationsExplorer extends AppCompatActivity implements View.OnClickListener {


    private static final String LOG_TAG = "LocationsExplorer";
    private static final boolean NET_ADD = false;
    ListView listViewLocations; //элемент формы
    EditText editTextName;
    EditText editTextLocation;
    TextView textViewGps;
    // набор строк для адаптера
    ArrayList<String> pairedLocationsArrayList;
    // адаптер данных для графического представления списка
    ArrayAdapter<String> pairedLocationsAdapter;
    /**
     * Row index in the list view equals the index in this list, because rows are rebuilt from it
     * by index.
     */
    LocationsList mLocList;

    Button ButtonAdd, ButtonDel, ButtonOk, ButtonCancel;
    ImageButton ImageButtonUpd;

    private LocationManager locationManager;

    /**
     * Last status reported for the GPS provider, reset to 0 in onStart; only values above 0 let
     * the update button fill in coordinates.
     */
    private int gps_status;
    private double latitude;
    private double longitude;


    ItemHighlighterListener mItemHighlighterListener;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.locations_explorer);

        locationManager = App.getLocationManager();

        Intent intent = getIntent();//получение расположения из вызывающей активити

        // The field is null on a fresh instance, so the list is built from the caller's extra.
        String[] savedLocations = intent.getStringArrayExtra("locations");
        if (mLocList == null)
            mLocList = new LocationsList(savedLocations);


        // Must exist before updateLocationsListView, which calls its SelectionPos.
        mItemHighlighterListener = new ItemHighlighterListener();


        ButtonOk = findViewById(R.id.buttonOk);
        ButtonOk.setOnClickListener(this);
        ButtonAdd = findViewById(R.id.buttonAdd);
        ButtonAdd.setOnClickListener(this);
        ButtonDel = findViewById(R.id.buttonDel);
        ButtonDel.setOnClickListener(this);
        ButtonCancel = findViewById(R.id.buttonC);
        ButtonCancel.setOnClickListener(this);

        ImageButtonUpd = findViewById(R.id.imageButtonUpd);
        ImageButtonUpd.setOnClickListener(this);

        textViewGps = findViewById(R.id.textViewGps);
        editTextName = findViewById(R.id.editTextName);
        editTextLocation = findViewById(R.id.editTextLocation);
        listViewLocations = findViewById(R.id.locations_list);
        listViewLocations.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        listViewLocations.setOnItemClickListener(mItemHighlighterListener);

        updateLocationsListView(); // запускаем обновление списка

    }


    protected void onStart() {
        super.onStart();
        // Coordinates and status are reset on each start so an old fix is not reused. Updates are
        // requested only when fine location permission is already granted; otherwise the "not
        // supported" text stays.
        textViewGps.setText("GPS не поддерживается");
        latitude = 0;
        longitude = 0;
        gps_status = 0;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission
                .ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            startGPS();

    }

    protected void onDestroy() {
        super.onDestroy();
        // One listener serves both providers, so this single call stops GPS and network updates
        // alike.
        locationManager.removeUpdates(locationListener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    private LocationListener locationListener = new LocationListener() { // обработчик GPS событий
        @Override
        public void onLocationChanged(Location location) { // событие получения нового местоположения
            checkLocationEnabled();
            // Only GPS fixes update the stored coordinates; network fixes are received but ignored
            // here.
            if (location.getProvider().equals(LocationManager.GPS_PROVIDER)) {
                // Locale.US keeps '.' as the decimal separator, e.g. "gps lat = 55.7500000000; lon
                // = 37.6200000000".
                String outString = location.getProvider() + String.format(Locale.US, " lat = %1$.10f",
                        location.getLatitude()) + "; " +
                        String.format(Locale.US, "lon = %1$.10f", location.getLongitude());
                textViewGps.setText(outString);
                latitude = location.getLatitude();
                longitude = location.getLongitude();
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            if (provider.equals(LocationManager.GPS_PROVIDER)) {
                gps_status = status;
                // Values above OUT_OF_SERVICE (temporarily unavailable or available) enable the
                // update button.
                if (status == LocationProvider.OUT_OF_SERVICE){
                    textViewGps.setText("поиск GPS");}
            }else if (provider.equals(LocationManager.NETWORK_PROVIDER)) {
                Log.d(LOG_TAG, "NETWORK_PROVIDER onStatusChanged");
            }

        }

        @Override
        public void onProviderEnabled(String provider) {
            checkLocationEnabled();
            textViewGps.setText("GPS включен");
            Log.d(LOG_TAG, "GPS_PROVIDER onProviderEnabled ");
        }

        @Override
        public void onProviderDisabled(String provider) {
            textViewGps.setText("GPS выключен");
            checkLocationEnabled();

        }

    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.buttonOk: {
                Intent intentOk = new Intent();
                intentOk.putExtra("locations", mLocList.getLocationsString());
                setResult(RESULT_OK, intentOk);
                finish();
            }
            break;

            case R.id.imageButtonUpd: //кнопка обновления координат



                if (gps_status > 0) {
                    // Builds the same three-field form validatedData expects, with a fixed radius
                    // of 10, e.g. "55.75;37.62;10". If the status turned positive before any GPS
                    // fix arrived, this gives "0.0;0.0;10".
                    String loc = String.valueOf(latitude) + ";" + String.valueOf(longitude) + ";" + 10;
                    editTextLocation.setText(loc);
                }
                break;

            case R.id.buttonAdd: //кнопка добавления
                if (validatedData()) {

                    int selectedItemPos = mItemHighlighterListener.getLastSelectedViewNum();

                    // With nothing selected this is a plain add, refused with a toast when the
                    // name already exists.
                    if (selectedItemPos <= -1) {//если сейчас ниче не выбрано

                        if (findLocationByName(editTextName.getText().toString()) < 0) {
                            addLocation();
                            updateLocationsListView();
                        } else Toast.makeText(getApplicationContext(), "Такое имя уже добавлено", Toast.LENGTH_SHORT).show();

                    } else {//если сейчас что-то выбрано

                        // Name unchanged: the old entry is removed first so that
                        // findLocationByName below no longer finds it and addLocation can store it
                        // again with the new coordinates.
                        if (mLocList.getSavedLocations(selectedItemPos).checkName(
                                editTextName.getText().toString())){//если имя выбранной локации не изменилось, то удаляем её
                            deleteLocation(selectedItemPos);
                            selectedItemPos = -1;//сбрасываем переменную, перехлет события будет дальше
                        }

                        // Renamed: the selected entry is replaced by the new one, unless the new
                        // name is already taken, in which case nothing changes.
                        if (findLocationByName(editTextName.getText().toString()) < 0){//если локации с новым именем еще нет, то удаляем локацию с кнопинку "редактир"

                            deleteLocation(selectedItemPos);
                            addLocation();

                        }else{//если такая локация существует
                            Toast.makeText(getApplicationContext(), "Такое имя уже добавлено", Toast.LENGTH_SHORT).show();
                        }
                        // Rebuilding also resets the selection and returns the buttons to Add
                        // mode.
                        updateLocationsListView();//обновляем список свих локаций
                    }

                }
                break;


            case R.id.buttonDel: //кнопка удаления
                Log.d(LOG_TAG, "0");


                // Delete is enabled only while a row is selected, so this is normally a valid
                // index.
                int selectedItemPos = mItemHighlighterListener.getLastSelectedViewNum();
                Log.d(LOG_TAG, "1  " + selectedItemPos);
                deleteLocation(selectedItemPos); // удаляем установленную позицию
                Log.d(LOG_TAG, "2");

                Log.d(LOG_TAG, "3");
                updateLocationsListView();
                break;

            case R.id.buttonC:
                setResult(RESULT_CANCELED);
                finish();
        }
    }

    /**
     * Rechecks the name and the input itself and returns false on a duplicate, invalid input or a
     * parse failure. Field order is lat;lon;radius, e.g. "55.75;37.62;10" gives 55.75, 37.62 and
     * 10.
     */
    private boolean addLocation() {
        if (findLocationByName(editTextName.getText().toString()) < 0 && validatedData()) {
            try {
                String[] param = editTextLocation.getText().toString().split(";");
                double lat = Double.valueOf(param[0]);
                double lon = Double.valueOf(param[1]);
                int radius = Integer.valueOf(param[2]);
                mLocList.addLocation(lat, lon, editTextName.getText().toString(), radius);
            } catch (NumberFormatException e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), "Не корректные данные", Toast.LENGTH_SHORT).show();
                return false;
            }
            return true;
        } else {
            return false;
        }
    }

    // проверяем правильность введеннных пользователем данных перед добавлением
    private boolean validatedData() {
        if (editTextName.getText().toString().contains("\"")) return false; // проверяем есть ли в
        // составном имени запретный символ ".
        if (editTextLocation.getText().toString().contains("\"")) return false; // и в составном месторасположении


        String[] param = editTextLocation.getText().toString().split(";");
        // String.split drops trailing empty strings, so "1;2;" yields only two fields and is
        // rejected. The name must also have at least two characters.
        if (param.length != 3) return false;
        if (editTextName.getText().toString().length() < 2) return false;

        try {
            Double.valueOf(param[0]);
            Double.valueOf(param[1]);
            // The radius must be a whole number, so "10.5" is rejected.
            Integer.valueOf(param[2]);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), "Не корректные данные", Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }

    /**
     * Scans the whole list and returns the last index whose entry accepts the name through
     * checkName, or -1 if none does.
     */
    private int findLocationByName(String name) {

        int result = -1;

        for (int i = 0; i < mLocList.size(); i++) {
            if (mLocList.getSavedLocations(i).checkName(name)) result = i;
        }
        return result;
    }


    // запускаем получение координат от GPS и сети
    private void startGPS() {
        try {
            // GPS is polled every 2000 ms or 1 m of movement, and the network every 10000 ms or 10
            // m, both into the same listener. A missing permission raises SecurityException, which
            // is only logged.
            locationManager.requestLocationUpdates
                    (LocationManager.GPS_PROVIDER, 2000, 1,
                            locationListener);
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10000, 10,
                    locationListener);

            checkLocationEnabled();
            textViewGps.setText("Поиск GPS");
        } catch (SecurityException e) {
            Log.e(LOG_TAG, "startGPS ", e);
        }

    }

    private void deleteLocation(int idx) {
        mLocList.deleteLocation(idx);
    }

    private void updateLocationsListView() {
        // Clears the highlight and sets the selected position to -1 before the rows are replaced.
        mItemHighlighterListener.SelectionPos(-1);

        // An empty list gets a null adapter, so no rows are shown.
        if (mLocList.size() > 0) {


            pairedLocationsArrayList = new ArrayList<>(); // создаем ArrayList для отображения
            // списока в форме

            String loc_string;
            for (int i = 0; i < mLocList.size(); i++) {
                // Each row shows the name, then a new line with "lat; lon; radius".
                loc_string = mLocList.getSavedLocations(i).getName() + "\n"
                        + mLocList.getSavedLocations(i).getLatitudeString() + "; "
                        + mLocList.getSavedLocations(i).getLongitudeString() + "; " +
                        mLocList.getSavedLocations(i).getRadiusString();
                pairedLocationsArrayList.add(loc_string); // добавляем в список новый элемент
            }

            pairedLocationsAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                    pairedLocationsArrayList); // создаем адаптер для преобразования
            // данных в графический вид

            listViewLocations.setAdapter(pairedLocationsAdapter); // связываем элемен формы с
        // адаптером = выводим список данных


        } else {
            listViewLocations.setAdapter(null);
        }
        ButtonAdd.setText(R.string.add);
        ButtonDel.setEnabled(false);


    }

    /**
     * Holds the one highlighted row view and its position; -1 means nothing is selected. Tapping
     * the selected row again turns the selection off.
     */
    private class ItemHighlighterListener implements AdapterView.OnItemClickListener {
        private View lastSelectedView = null;
        private int lastSelectedViewNum = -1;

        public void clearSelection() {
            if (lastSelectedView != null) {
                lastSelectedView.setBackgroundColor(lastSelectedView.getResources().getColor(R
                        .color.colorMain));
            }
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            clearSelection();
            // Tapping the row that is already selected only deselects it; its colour was already
            // cleared by clearSelection above.
            if (position != lastSelectedViewNum) {
                lastSelectedView = view;
                lastSelectedViewNum = position;
                view.setBackgroundColor(view.getResources().getColor(R.color.color1));
                ButtonAdd.setText(R.string.edit);
                ButtonDel.setEnabled(true);

                editTextName.setText(mLocList.getSavedLocations(position).getName());

                // Fills the location field in the same "lat;lon;radius" form validatedData
                // accepts, so Edit works without retyping.
                String loc = mLocList.getSavedLocations(position).getLatitudeString() + ";"
                        + mLocList.getSavedLocations(position).getLongitudeString() + ";"
                        + mLocList.getSavedLocations(position).getRadiusString();

                editTextLocation.setText(loc);
            } else {
                ButtonAdd.setText(R.string.add);
                ButtonDel.setEnabled(false);
                lastSelectedViewNum = -1;
            }
        }

        /**
         * Highlights the row at position if a view can be found for it; any negative position just
         * clears the selection.
         */
        public void SelectionPos(int position) {
            clearSelection();
            lastSelectedView = null;
            lastSelectedView = getViewByPosition(position, listViewLocations);
            if (lastSelectedView != null && position > -1) {
                lastSelectedViewNum = position;
                lastSelectedView.setBackgroundColor(lastSelectedView.getResources().getColor(R
                        .color.color1));
            } else {
                lastSelectedViewNum = -1;
            }
        }

        public int getLastSelectedViewNum() {
            return lastSelectedViewNum;
        }

        /**
         * Visible rows come from the list's children; an off-screen row gets a new view from the
         * adapter, not the one the list shows. Example: if the first visible position is 3 with 5
         * children, rows 3..7 are visible, and position 5 maps to child 2.
         */
        public View getViewByPosition(int pos, ListView listView) {
            final int firstListItemPosition = listView.getFirstVisiblePosition();
            final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;

            // Checked before the adapter is used, because SelectionPos(-1) is called even when the
            // adapter is null for an empty list.
            if (pos < 0) return null;
            else if (pos < firstListItemPosition || pos > lastListItemPosition) {
                return listView.getAdapter().getView(pos, null, listView);
            } else {
                final int childIndex = pos - firstListItemPosition;
                return listView.getChildAt(childIndex);
            }
        }
    }


    private void checkLocationEnabled() {
    }

}
