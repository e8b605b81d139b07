/*
 * Search screen for places. Each edit passes through a 400 ms debounce to a local search, and
 * results are capped at 50. If the local search finds nothing, or the user presses the keyboard
 * search key or taps the recent label, a geocode request is sent with a 10 second timeout. A
 * server response is saved, then read back through the local search and shown if the text still
 * matches. Three fields are shared: searchText holds the live text, pendingQuery the text sent to
 * the server, and searchPending whether that request is still open. Tapping a result stores it in
 * the saved list unless an address with the same name is already there, and returns it to the
 * caller.
 */
package com.bridatro.live.weather.forecast.widget.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.bridatro.live.weather.forecast.widget.R;
import com.bridatro.live.weather.forecast.widget.adapter.AddressSearchAdapter;
import com.bridatro.live.weather.forecast.widget.database.ApplicationModules;
import com.bridatro.live.weather.forecast.widget.database.Preference;
import com.bridatro.live.weather.forecast.widget.models.FamousCity;
import com.bridatro.live.weather.forecast.widget.models.location.Address;
import com.bridatro.live.weather.forecast.widget.models.location.ResultSearch;
import com.bridatro.live.weather.forecast.widget.models.search.SearchAddress;
import com.bridatro.live.weather.forecast.widget.models.search.SearchAddressEntity;
import com.bridatro.live.weather.forecast.widget.network.NetworkRequests;
import com.bridatro.live.weather.forecast.widget.network.RequestType;
import com.bridatro.live.weather.forecast.widget.network.WeatherUrls;
import com.bridatro.live.weather.forecast.widget.utils.GeoPlaceStore;
import com.bridatro.live.weather.forecast.widget.utils.WeatherUtils;
import com.bridatro.live.weather.forecast.widget.weather.HourItemListener;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class SearchLocationActivity extends BaseActivity implements HourItemListener {
    /**
     * Receives every non-empty edit; only a value followed by 400 ms without another edit is
     * passed on.
     */
    private PublishSubject<String> searchSubject;
    private Disposable searchSubscription;
    private ArrayList<Address> addressList = new ArrayList<>();

    private AddressSearchAdapter adapter;
    private TextView recentAddressView;
    private EditText searchEditText;
    private View searchContainer, progressBar;
    private ImageView closeIcon;
    private ListView resultListView;
    private Handler handler;
    private boolean keyboardVisible = false;
    /**
     * True from the moment a server request is sent until its response is handled or the timeout
     * fires; a response that arrives while it is false is saved but not shown.
     */
    private boolean searchPending = false;
    /**
     * Holds the trimmed text sent to the server; searchLocally skips a query exactly equal to it,
     * so the debounce does not repeat that search while the request is open. It is cleared on
     * timeout and when the server results are shown.
     */
    private String pendingQuery = "";

    private void onBack() {
        finish();
    }

    /**
     * The field's full text, updated on every change before any debounce, so callbacks can tell
     * whether results still match what is typed.
     */
    private String searchText = "";

    private void initSearchDebounce() {
        searchSubject = PublishSubject.create();

        // The debounced query is delivered on the main thread because searchLocally updates views;
        // empty strings are dropped.
        searchSubscription = searchSubject
                .debounce(400, TimeUnit.MILLISECONDS) // debounce
                .subscribeOn(Schedulers.io()) // background thread
                .observeOn(AndroidSchedulers.mainThread()) // main thread
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String query) {
                        if (query == null || query.isEmpty()) return;
                        searchLocally(query);
                    }
                });
    }

    private void listenKeyboardVisibility() {
        searchContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                View rootView = searchContainer.getRootView();
                // A difference above 200 px is treated as the keyboard being shown. For example, a
                // root height of 1920 and a container height of 1200 give 720, so keyboardVisible
                // becomes true.
                int heightDiff = rootView.getHeight() - searchContainer.getHeight();
                if (heightDiff > 200) { // if more than 200 px, it's likely a keyboard
                    // Keyboard is shown
                    keyboardVisible = true;
                } else {
                    // Keyboard is hidden
                    keyboardVisible = false;
                }
            }
        });
    }

    private void initViews() {
        searchContainer = findViewById(R.id.container_search);
        progressBar = findViewById(R.id.progressBar);
        closeIcon = findViewById(R.id.iv_close);
        recentAddressView = findViewById(R.id.tv_recent_address_searched);
        searchEditText = findViewById(R.id.et_search_location);
        resultListView = findViewById(R.id.lv_search_location);
        recentAddressView.setVisibility(View.GONE);
        initSearchDebounce();
        listenKeyboardVisibility();

        closeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Non-empty text is cleared, which empties the list through the text watcher. With
                // empty text, the first tap hides an open keyboard and a later tap leaves the
                // screen.
                if (searchEditText.getText().toString().isEmpty()) {
                    if (keyboardVisible) {
                        UtilsLib.hideKeyboard(getContext(), searchEditText);
                    } else {
                        onBackPressed();
                    }
                } else {
                    searchEditText.setText("");
                }

            }
        });
        recentAddressView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                recentAddressView.setVisibility(View.GONE);
                UtilsLib.hideKeyboard(getContext(), searchEditText);
                // Tapping the recent label skips local search and sends the trimmed text to the
                // server.
                searchOnServer(searchEditText.getText().toString().trim());
            }
        });

        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                searchText = searchEditText.getText().toString();
                // Empty text clears the list at once rather than waiting for the debounce.
                if (searchEditText.getText().toString().isEmpty()) {
                    recentAddressView.setVisibility(View.GONE);
                    addressList.clear();
                    showResults();
                } else {
                    // The untrimmed text is sent to the debounce; match checks elsewhere compare
                    // trimmed copies.
                    searchSubject.onNext(searchEditText.getText().toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action is handled; other actions return false and
                // fall through to default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    recentAddressView.setVisibility(View.GONE);
                    UtilsLib.hideKeyboard(getContext(), searchEditText);
                    searchOnServer(searchEditText.getText().toString().trim());
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public synchronized void finishActivity() {
        // The back key reaches this override through BaseActivity.onKeyDown, so the screen
        // finishes directly and the base once-only flag plays no part.
        onBack();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(null);
        // Famous cities are seeded on a background thread so the layout is not blocked; any
        // failure is only printed.
        new Thread() {
            @Override
            public void run() {
                try {
                    loadFamousCities();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }.start();

        // The layout must be set before initViews, because its findViewById calls read from it.
        setContentView(R.layout.activity_search_location);
        initViews();
    }

    @Override
    protected void onDestroy() {
        // Disposing stops debounced queries from reaching views after destroy, and removing the
        // callback stops a pending timeout from running.
        searchSubscription.dispose();
        if (handler != null) handler.removeCallbacks(timeoutRunnable);
        super.onDestroy();
    }

    /**
     * Seeds the city table from the asset only when the store returns no famous cities, so it runs
     * once per empty store.
     */
    public void loadFamousCities() {
        List<FamousCity> famousCities = ApplicationModules.getInstance().getFamousCities(SearchLocationActivity.this);
        if (famousCities == null || famousCities.isEmpty()) {
            GeoPlaceStore.insertFamousCities(SearchLocationActivity.this, WeatherUtils.readAssetFile(SearchLocationActivity.this, "Famous_Cities"));
        }
    }

    public void showResults() {
        // A new adapter is built over the same addressList on each call, so the list view always
        // reflects that list's current contents.
        adapter = new AddressSearchAdapter(SearchLocationActivity.this, addressList, this);
        resultListView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        resultListView.setVisibility(View.VISIBLE);
    }

    /**
     * Ten seconds after a server search, if no response has been handled, the spinner is hidden
     * and the local search is run again on the trimmed text. If that search also finds nothing,
     * searchLocally sends another server request.
     */
    Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (searchPending) {
                searchPending = false;
                DebugLog.loge("Time out search address");
                progressBar.setVisibility(View.GONE);
                pendingQuery = "";
                searchLocally(searchEditText.getText().toString().trim());
            }
        }
    };

    public void startTimeout() {
        // The handler is created on first use; removing the runnable before posting restarts the
        // 10 second window for each new request.
        if (handler == null) handler = new Handler();
        handler.removeCallbacks(timeoutRunnable);
        handler.postDelayed(timeoutRunnable, 10000);
    }

    private void searchOnServer(String searchingText) {
        // Without a connection only a toast is shown, and searchPending and pendingQuery are left
        // unchanged.
        if (UtilsLib.isNetworkConnect(SearchLocationActivity.this)) {
            pendingQuery = searchingText;
            progressBar.setVisibility(View.VISIBLE);
            searchPending = true;
            DebugLog.loge("searchOnServer");
            NetworkRequests networkRequests = new NetworkRequests();
            // The search text is passed along and handed back as onSuccess's searchText, which
            // lets the response be matched to the query.
            networkRequests.sendRequestWithData(WeatherUrls.buildGeocodeAddressUrl(searchingText),
                    "SEARCH_ADDRESS",
                    true,
                    SearchLocationActivity.this,
                    RequestType.LOCATION_REQUEST,
                    searchingText);
            // The timeout starts only after the request is sent, and only on the networked path.
            startTimeout();
        } else {
            Toast.makeText(getContext(), getString(R.string.network_not_found), Toast.LENGTH_LONG).show();
        }
    }

    private void searchLocally(String query) {
        // The comparison is exact, so a pending "paris" does not block a debounced "paris " that
        // still has its trailing space.
        if (pendingQuery.equals(query)) return;
        DebugLog.loge("searchLocal");
        ApplicationModules.getInstance().searchLocal(SearchLocationActivity.this, query, new ApplicationModules.SearchLocalListener() {
            @Override
            public void onSuccess(String searchedText, List<Address> addresses) {
                // Ignores results for text the user has since changed; surrounding spaces don't count.
                if (searchText.trim().equals(searchedText.trim())) {
                    try {
                        addressList.clear();
                        // Keeps at most the first 50 matches; for example, 73 addresses are cut to
                        // 50.
                        if (addresses.size() >= 50) {
                            addressList.addAll(new ArrayList<>(addresses.subList(0, 50)));
                        } else addressList.addAll(addresses);
                        showResults();
                        // An empty local result moves the search to the server using this query,
                        // and the recent label stays hidden.
                        if (addressList.isEmpty()) {
                            recentAddressView.setVisibility(View.GONE);
                            searchOnServer(query);
                        } else {
                            recentAddressView.setVisibility(View.VISIBLE);
                        }
                    } catch (Exception ex) {
                        DebugLog.loge(ex);
                    }
                }
            }
        });
    }

    private void saveSearchResults(String searchingText, ResultSearch resultSearch) {
        // Nothing is saved if the text is null or empty or the parsed results list is missing.
        if (searchingText != null && !searchingText.isEmpty() && resultSearch != null && resultSearch.getResults() != null) {
            SearchAddress searchAddress = new SearchAddress();
            searchAddress.key = WeatherUtils.toSearchName(searchingText);
            List<SearchAddressEntity> addressEntities = new ArrayList<>();
            for (int i = 0; i < resultSearch.getResults().size(); i++) {
                // Each address is converted inside its own try, so one without geometry is skipped
                // and the others are still saved.
                try {
                    Address address = resultSearch.getResults().get(i);
                    SearchAddressEntity addressEntity = new SearchAddressEntity();
                    addressEntity.address_name = address.getFormatted_address();
                    addressEntity.country_name = "";
                    addressEntity.latitude = address.getGeometry().getLocation().getLat();
                    addressEntity.longitude = address.getGeometry().getLocation().getLng();
                    addressEntities.add(addressEntity);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            searchAddress.results = addressEntities;
            ApplicationModules.getInstance().saveAddressSearched(SearchLocationActivity.this, searchAddress);
        }
    }

    private ResultSearch parseResultSearch(String responseBody) {
        try {
            // The body is parsed to a JsonObject and then mapped to ResultSearch; any failure
            // returns null, and onSuccess then does nothing.
            JsonObject jsonObject = new Gson().fromJson(responseBody, JsonObject.class);
            java.lang.reflect.Type typeOfT = new TypeToken<ResultSearch>() {
            }.getType();
            return new Gson().fromJson(jsonObject, typeOfT);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    @Override
    public void onSuccess(RequestType requestType, String responseBody, String searchText) {
        super.onSuccess(requestType, responseBody, searchText);
        DebugLog.logd("searchText: " + searchText);
        if (requestType.equals(RequestType.LOCATION_REQUEST)) {
            ResultSearch resultSearch = parseResultSearch(responseBody);
            if (resultSearch != null) {
                saveSearchResults(searchText, resultSearch);
                // Results are saved whatever the screen state. They are shown only if the text is
                // unchanged, but for the spaces trimmed off the query, and the timeout has not
                // already fired.
                if (searchText.trim().equals(this.searchText.trim()) && searchPending) {
                    searchPending = false;
                    // Rather than using the parsed list directly, the current text is searched
                    // locally again, so the list is rebuilt from the data saved just above.
                    ApplicationModules.getInstance().searchLocal(SearchLocationActivity.this, this.searchText, new ApplicationModules.SearchLocalListener() {
                        @Override
                        public void onSuccess(String searchText, List<Address> addressList) {
                            progressBar.setVisibility(View.GONE);
                            recentAddressView.setVisibility(View.GONE);
                            pendingQuery = "";
                            // This comparison is untrimmed: results are shown only if the field's
                            // text still exactly equals the text that was searched.
                            if (searchEditText.getText().toString().equals(searchText)) {
                                try {
                                    SearchLocationActivity.this.addressList.clear();
                                    SearchLocationActivity.this.addressList.addAll(addressList);
                                    showResults();
                                } catch (Exception ex) {
                                    DebugLog.loge(ex);
                                }
                                // The toast is shown only after a server round trip has still
                                // found nothing for the current text.
                                if (SearchLocationActivity.this.addressList.isEmpty()) {
                                    UtilsLib.showToast(getContext(), getString(R.string.lbl_no_result_found));
                                }
                            }

                        }
                    });
                }
            }
        }
    }

    @Override
    public void onItemClick(View view, int position, boolean isLongClick) {
        switch (view.getId()) {
            case R.id.ll_item_search:
                List<Address> savedAddresses = Preference.getAddressList(getContext());
                boolean isExist = false;
                if (savedAddresses != null) {
                    for (int i = 0; i < savedAddresses.size(); i++) {
                        // The non-short-circuit & evaluates both sides; equalsIgnoreCase returns
                        // false for null, so a saved entry without an address never matches. Names
                        // are matched ignoring case.
                        isExist = (savedAddresses.get(i).getFormatted_address() != null) & addressList.get(position).getFormatted_address().equalsIgnoreCase(savedAddresses.get(i).getFormatted_address());
                        if (isExist) {
                            break;
                        }
                    }
                }
                // Only a new address is stored and returned with RESULT_OK, with the chosen
                // address as an extra; a duplicate just closes the screen without setting a
                // result.
                if (!isExist) {
                    Preference.addDataBase(SearchLocationActivity.this, addressList.get(position));
                    Intent data = new Intent();
                    setResult(Activity.RESULT_OK, data);
                    data.putExtra("KEY_ADD_ADDRESS_SEARCH", addressList.get(position));
                }
                finish();
                break;
        }
    }
}
