/*
 * Keeps the four chosen values in selected, indexed like FIELD_KEYS, and after every change
 * rebuilds FilterMainFragment's rows through refreshMain. The main page and the option page are
 * swapped in one container. Tapping a field opens its values from valuesFor. Choosing one updates
 * selected and swaps back. setupFilterData may come before or after onCreateView: refreshMain does
 * nothing until mainFragment exists, and onCreateView calls it again.
 */
package com.mellevo.wonderpublish.Views.Fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import com.android.wslibrary.models.WonderCategory;
import com.mellevo.winners.R;
import com.mellevo.wonderpublish.Views.Categories;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The shop's category filter. setupFilterData gives it the categories (array "categories" of
 * objects with level, syllabus, grade and subject); the user picks a level, then a syllabus of that
 * level, then a grade, then a subject, each from the values the earlier choices leave. Apply hands
 * the choice to the host (FilterDialogInterface.onDialogInteraction); clear hands it an empty one
 * ("null" everywhere). The dialog starts from the choice kept in Categories.
 */
public class FilterDialogFragment extends DialogFragment implements FilterMainFragment.OnFragmentInteractionListener,
        FilterOptionFragment.OnFragmentInteractionListener {

    /**
     * Row labels and option page titles; their order must match FIELD_KEYS and the index of
     * selected.
     */
    private static final List<String> FIELD_LABELS = Arrays.asList("Level", "Syllabus", "Grade", "Subject");
    private static final String[] FIELD_KEYS = {"level", "syllabus", "grade", "subject"};

    private final List<JSONObject> categories = new ArrayList<>();
    /**
     * null means no choice for that field; entry i belongs to FIELD_KEYS[i].
     */
    private final String[] selected = new String[FIELD_KEYS.length];
    private FilterDialogInterface mListener;
    private FilterMainFragment mainFragment;
    private FilterOptionFragment optionFragment;
    /**
     * The field whose option page is open, -1 while the main page shows; openOptions is the list
     * that page shows, so reported positions index into it.
     */
    private int openField = -1;
    private List<String> openOptions = new ArrayList<>();

    public FilterDialogFragment() {
    }

    public void setupFilterData(JSONObject filterData) {
        categories.clear();
        // Missing data or a missing "categories" array leaves no categories, and entries that are
        // not objects are skipped.
        JSONArray array = filterData != null ? filterData.optJSONArray("categories") : null;
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject category = array.optJSONObject(i);
            if (category != null) {
                categories.add(category);
            }
        }
        selected[0] = Categories.inputLevel;
        selected[1] = Categories.inputSyllabus;
        selected[2] = Categories.inputGrade;
        selected[3] = Categories.inputSubject;
        // Empty text and the text "null" in any case count as no choice, which matches the "null"
        // that currentCategory writes for unset fields.
        for (int i = 0; i < selected.length; i++) {
            if (selected[i] != null && (selected[i].isEmpty() || selected[i].equalsIgnoreCase("null"))) {
                selected[i] = null;
            }
        }
        refreshMain();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_filter_dialog, container, false);
        mainFragment = new FilterMainFragment();
        optionFragment = new FilterOptionFragment();
        refreshMain();
        getChildFragmentManager().beginTransaction().replace(R.id.filterContainer, mainFragment).commit();
        return view;
    }

    /**
     * The values field can take under the choices of the fields before it.
     */
    private List<String> valuesFor(int field) {
        // A LinkedHashSet keeps values in first-seen order and drops exact duplicates. For
        // example, with categories (School, CBSE), (School, ICSE) and (College, CBSE) as level and
        // syllabus, and level "school" chosen, valuesFor(1) gives [CBSE, ICSE].
        Set<String> values = new LinkedHashSet<>();
        for (JSONObject category : categories) {
            boolean matches = true;
            for (int i = 0; i < field; i++) {
                // Matching ignores case, and earlier fields with no choice do not narrow the list;
                // optString yields "" for a missing key, which matches no choice.
                if (selected[i] != null && !selected[i].equalsIgnoreCase(category.optString(FIELD_KEYS[i]))) {
                    matches = false;
                    break;
                }
            }
            String value = category.optString(FIELD_KEYS[field]);
            // Empty values and "null" text are never offered as choices.
            if (matches && !value.isEmpty() && !value.equalsIgnoreCase("null")) {
                values.add(value);
            }
        }
        return new ArrayList<>(values);
    }

    private void refreshMain() {
        if (mainFragment == null) {
            return;
        }
        List<String> values = new ArrayList<>();
        List<Boolean> enabled = new ArrayList<>();
        for (int i = 0; i < FIELD_KEYS.length; i++) {
            values.add(selected[i] == null ? "" : selected[i]);
            // A field is enabled only when the field before it is chosen and it has values left.
            // With a level chosen but no syllabus, syllabus may be enabled but grade and subject
            // are not.
            enabled.add((i == 0 || selected[i - 1] != null) && !valuesFor(i).isEmpty());
        }
        mainFragment.setFilterValues(FIELD_LABELS, values, enabled);
    }

    @Override
    public void onFilterOptionClick(int position, String title) {
        openField = position;
        openOptions = valuesFor(position);
        // indexOf gives -1 when nothing is chosen or the stored value is not among the options,
        // for instance when it differs only in case, and then nothing is checked.
        optionFragment.setOptions(title, openOptions, openOptions.indexOf(selected[position]));
        getChildFragmentManager().beginTransaction().replace(R.id.filterContainer, optionFragment).commit();
    }

    @Override
    public void onOptionSelected(int opt, boolean val) {
        // Ignores positions outside the shown options and callbacks that come with no field open,
        // but still returns to the main page below.
        if (openField >= 0 && opt >= 0 && opt < openOptions.size()) {
            String value = val ? openOptions.get(opt) : null;
            // Picking the value already chosen changes nothing, so later fields keep their
            // choices; val false clears this field.
            if (value == null || !value.equals(selected[openField])) {
                selected[openField] = value;
                // A new choice clears the fields after it, whose values depend on it.
                for (int i = openField + 1; i < selected.length; i++) {
                    selected[i] = null;
                }
            }
        }
        // Every choice, valid or not, ends back on the main page with rows rebuilt.
        onFilterBackPressed();
    }

    @Override
    public void onFilterBackPressed() {
        openField = -1;
        refreshMain();
        getChildFragmentManager().beginTransaction().replace(R.id.filterContainer, mainFragment).commit();
    }

    /**
     * Unset fields are sent as the text "null", the same form setupFilterData turns back into no
     * choice.
     */
    private WonderCategory currentCategory() {
        WonderCategory category = new WonderCategory();
        category.setLevel(selected[0] == null ? "null" : selected[0]);
        category.setSyllabus(selected[1] == null ? "null" : selected[1]);
        category.setGrade(selected[2] == null ? "null" : selected[2]);
        category.setSubject(selected[3] == null ? "null" : selected[3]);
        return category;
    }

    @Override
    public void onClickApply() {
        if (mListener != null) {
            mListener.onDialogInteraction(currentCategory());
        }
        // Apply closes the dialog, while clear reports an empty choice and keeps it open.
        dismiss();
    }

    @Override
    public void onClickClear() {
        Arrays.fill(selected, null);
        refreshMain();
        if (mListener != null) {
            mListener.onDialogInteraction(currentCategory());
        }
    }

    @Override
    public void onClickClose() {
        dismiss();
    }

    @Override
    public void onDestroyView() {
        // Tells the host to hide its filter loader whenever the dialog's view goes away, whichever
        // button closed it.
        if (mListener != null) {
            mListener.filterLoaderControl(false);
        }
        super.onDestroyView();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The hosting activity must implement FilterDialogInterface; any other host fails at once
        // when attached.
        if (context instanceof FilterDialogInterface) {
            mListener = (FilterDialogInterface) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement FilterDialogInterface");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface FilterDialogInterface {
        void onDialogInteraction(WonderCategory data);

        void filterLoaderControl(boolean showLoader);
    }
}
