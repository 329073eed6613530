/*
 * Dialog that lists country names from a string-array resource, marks the one passed to
 * newInstance, and hands a tapped name to an optional listener before closing itself. The
 * preselected name travels in the fragment arguments and is read in onCreate. The list is built in
 * onViewCreated, after onCreateView has found the RecyclerView. Rows compare their name with the
 * selection ignoring case.
 */
package cc.dorledex.major1.ui.shop;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cc.dorledex.major1.R;
import cc.dorledex.major1.common.util.AppLogger;

import com.zhy.adapter.recyclerview.CommonAdapter;
import com.zhy.adapter.recyclerview.base.ViewHolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SelectCountryFrag extends DialogFragment {

    private static final String TAG = SelectCountryFrag.class.getSimpleName();
    private static final String ARG_SELECTED = "arg_selected";

    private RecyclerView recyclerView;

    /**
     * Backing list given to the adapter; rows look up their name in it by position.
     */
    private List<String> countries = new ArrayList<>();

    private OnCountrySelectListener listener;
    private String selectedCountry;// 可能为空

    /**
     * Create the dialog through this method: onCreate reads the arguments bundle without a null
     * check.
     */
    public static SelectCountryFrag newInstance(String selected) {
        Bundle args = new Bundle();
        args.putString(ARG_SELECTED, selected);

        SelectCountryFrag frag = new SelectCountryFrag();
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        selectedCountry = getArguments().getString(ARG_SELECTED);
    }

    /**
     * Held only as a field, so it is not restored when the system recreates the fragment.
     */
    public void setListener(OnCountrySelectListener listener) {
        this.listener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_select_country, container);
        recyclerView = (RecyclerView) view.findViewById(R.id.id_lv_country);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        AppLogger.logError(TAG, "onViewCreated()");
        setupCountryList();
    }

    /**
     * 初始化country列表
     */
    private void setupCountryList() {
        String[] list = getResources().getStringArray(R.array.stripePayCountryList);
        AppLogger.logError(TAG, "list:" + list.length);
        // An empty resource array leaves the list as it was.
        if (list.length > 0) {
            countries.clear();
            countries.addAll(Arrays.asList(list));
        }
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(new CommonAdapter<String>(getContext(), R.layout.item_pay_country, countries) {

            @Override
            protected void convert(ViewHolder holder, String country, int position) {
                bindItem(holder, country, position);
            }

            @Override
            public void onBindViewHolder(ViewHolder holder, int position) {
                super.onBindViewHolder(holder, position);
            }

            // Takes the name from countries by position rather than from value; both come from the
            // same list.
            protected void bindItem(ViewHolder holder, String value,
                                    int position) {

                final String country = countries.get(position);

                holder.setText(R.id.id_country_name, country);
                // equalsIgnoreCase returns false for null, so with no preselected country every
                // row shows the unchecked drawable.
                if (!country.equalsIgnoreCase(selectedCountry)) {
                    holder.setBackgroundRes(R.id.id_iv_country_selected, R.drawable.unchecked_country);
                } else {
                    holder.setBackgroundRes(R.id.id_iv_country_selected, R.drawable.cheked_country);
                }
                holder.setOnClickListener(R.id.id_item_country, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppLogger.logError(TAG, "onclick:");
                        if (listener != null) {
                            // The tapped name goes to the listener if one is set, and the dialog
                            // is dismissed either way.
                            listener.onCountrySelected(country);
                        }
                        dismiss();
                    }
                });
            }
        });
    }

    /**
     * Package-private, so only classes in this package can implement it.
     */
    interface OnCountrySelectListener {
        void onCountrySelected(String country);
    }
}
