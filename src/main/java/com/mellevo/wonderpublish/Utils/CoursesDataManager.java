/*
 * Fetches grade lists for course selection and keeps them in lists that the screen reads through
 * the getters. load chains up to two requests by the bits of parts. The user's preferences request
 * runs first and stores the chosen grade ids, and the categories request then marks each grade
 * against those stored ids. Each path ends in one call to the callback, onSuccess or onFailed;
 * request errors also show in the snackbar, while parse errors only go to the log. The lists are
 * replaced by each answer that parses, whereas gradeIdMap only grows.
 */
package com.mellevo.wonderpublish.Utils;

import android.app.Activity;
import android.util.Log;

import com.android.wslibrary.Mellevo;
import com.android.wslibrary.api.EndpointRegistry;
import com.android.wslibrary.api.HttpRequester;
import com.android.wslibrary.prefs.PublishSharedPrefs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The course (grade) lists of course selection. load(level, parts, callback) fetches the parts
 * asked for: 1, the user's chosen grades (api/getUserPreferences, array "userPreferences"); 2, the
 * level's grades and its featured grades (log/getMainAndFeaturedCategories, arrays
 * "mainCategories" and "featuredCategories"); 3, both. Each grade is a JSON object with gradeId,
 * grade, syllabus and level. The user's grade ids are kept in the preferences (userSelectedCourse,
 * comma separated), so an empty value there means no course is chosen yet. A failure is shown in
 * the snackbar and reported once through onFailed.
 */
public class CoursesDataManager {

    private static final String TAG = "CoursesDataManager";

    public interface LoadCallback {
        void onSuccess();

        void onFailed();
    }

    /**
     * One syllabus with its grades.
     */
    public static class CourseData {
        private final String syllabus;
        private final List<JSONObject> grades = new ArrayList<>();

        public CourseData(String syllabus) {
            this.syllabus = syllabus;
        }

        public String getSyllabus() {
            return syllabus;
        }

        public List<JSONObject> getGrades() {
            return grades;
        }

        /**
         * The grades' names, comma separated, e.g. "Class 9, Class 10".
         */
        public String getGradeNames() {
            StringBuilder names = new StringBuilder();
            for (JSONObject grade : grades) {
                if (names.length() > 0) {
                    names.append(", ");
                }
                names.append(grade.optString("grade"));
            }
            return names.toString();
        }
    }

    private final Activity activity;
    private final CustomSnackBar customSnackBar;
    private final List<CourseData> allCourses = new ArrayList<>();
    private final List<JSONObject> featuredGrades = new ArrayList<>();
    private final List<JSONObject> userGrades = new ArrayList<>();
    /**
     * The user's grades whose name is empty or the text "null", always a subset of userGrades.
     */
    private final List<JSONObject> unnamedGrades = new ArrayList<>();
    /**
     * Maps gradeId to name and is filled by both requests but never cleared. A name from an
     * earlier load stays until the same id comes again.
     */
    private final HashMap<String, String> gradeIdMap = new HashMap<>();

    public CoursesDataManager(Activity activity, CustomSnackBar customSnackBar) {
        this.activity = activity;
        this.customSnackBar = customSnackBar;
    }

    /**
     * parts is read as bits: 1 fetches the user's grades and 2 the level's categories. With 3 the
     * categories request waits for the user's grades, so its isSelected marks use the fresh ids;
     * if the first request fails, the second never starts. With 0 the callback succeeds at once
     * and nothing is fetched.
     */
    public void load(String level, int parts, LoadCallback callback) {
        if ((parts & 1) != 0) {
            loadUserGrades(() -> {
                if ((parts & 2) != 0) {
                    loadCategories(level, callback);
                } else {
                    callback.onSuccess();
                }
            }, callback);
        } else if ((parts & 2) != 0) {
            loadCategories(level, callback);
        } else {
            callback.onSuccess();
        }
    }

    private HashMap<String, String> userParams() {
        HashMap<String, String> params = new HashMap<>();
        // Both requests identify the user by the stored mobile number.
        params.put("mobile", PublishSharedPrefs.getInstance(activity).getUserMobile());
        return params;
    }

    private void loadUserGrades(Runnable next, LoadCallback callback) {
        String url = EndpointRegistry.getInstance().buildUrlWithParams(EndpointRegistry.userPreferencesId, userParams());
        HttpRequester.getInstance(activity).request(0, url, null, new HttpRequester.RequestCallback() {
            @Override
            public void onSuccess(String response, int statusCode, boolean cached) {
                try {
                    // optJSONArray gives null when the key is missing, so the loop runs zero times
                    // and an empty id string is stored, meaning no course is chosen.
                    JSONArray array = new JSONObject(response).optJSONArray("userPreferences");
                    userGrades.clear();
                    unnamedGrades.clear();
                    StringBuilder ids = new StringBuilder();
                    for (int i = 0; array != null && i < array.length(); i++) {
                        JSONObject grade = array.getJSONObject(i);
                        userGrades.add(grade);
                        String name = grade.optString("grade");
                        // The text "null" is treated the same as an empty name.
                        if (name.isEmpty() || name.equalsIgnoreCase("null")) {
                            unnamedGrades.add(grade);
                        }
                        gradeIdMap.put(grade.optString("gradeId"), name);
                        if (ids.length() > 0) {
                            ids.append(",");
                        }
                        ids.append(grade.optString("gradeId"));
                    }
                    // The ids are joined in server order, e.g. grades 12 and 15 give "12,15";
                    // markSelected reads this value back.
                    Mellevo.getInstance().getLibraryDb().setUserSelectedCourse(ids.toString());
                } catch (JSONException e) {
                    Log.e(TAG, "user preferences: ", e);
                    callback.onFailed();
                    return;
                }
                // next runs only after the ids are stored, so a following categories request sees
                // them.
                next.run();
            }

            @Override
            public void onFailure(String message, int statusCode) {
                customSnackBar.showError(statusCode);
                callback.onFailed();
            }
        });
    }

    private void loadCategories(String level, LoadCallback callback) {
        HashMap<String, String> params = userParams();
        params.put("level", level);
        String url = EndpointRegistry.getInstance().buildUrlWithParams(EndpointRegistry.mainAndFeaturedCategoriesId, params);
        HttpRequester.getInstance(activity).request(0, url, null, new HttpRequester.RequestCallback() {
            @Override
            public void onSuccess(String response, int statusCode, boolean cached) {
                try {
                    JSONObject answer = new JSONObject(response);
                    JSONArray main = answer.optJSONArray("mainCategories");
                    JSONArray featured = answer.optJSONArray("featuredCategories");
                    // The LinkedHashMap keeps syllabi in the order they first appear. Grades CBSE
                    // 9, ICSE 9 and CBSE 10 give CBSE with 9 and 10, then ICSE with 9.
                    Map<String, CourseData> bySyllabus = new LinkedHashMap<>();
                    for (int i = 0; main != null && i < main.length(); i++) {
                        JSONObject grade = markSelected(main.getJSONObject(i));
                        String syllabus = grade.optString("syllabus");
                        CourseData data = bySyllabus.get(syllabus);
                        if (data == null) {
                            data = new CourseData(syllabus);
                            bySyllabus.put(syllabus, data);
                        }
                        data.getGrades().add(grade);
                        gradeIdMap.put(grade.optString("gradeId"), grade.optString("grade"));
                    }
                    allCourses.clear();
                    allCourses.addAll(bySyllabus.values());
                    featuredGrades.clear();
                    for (int i = 0; featured != null && i < featured.length(); i++) {
                        featuredGrades.add(markSelected(featured.getJSONObject(i)));
                    }
                } catch (JSONException e) {
                    // A parse error shows nothing on screen; it is only logged and reported
                    // through onFailed.
                    Log.e(TAG, "categories: ", e);
                    callback.onFailed();
                    return;
                }
                // An answer with no main categories counts as a failure even if featured grades
                // came with it.
                if (allCourses.isEmpty()) {
                    callback.onFailed();
                } else {
                    callback.onSuccess();
                }
            }

            @Override
            public void onFailure(String message, int statusCode) {
                customSnackBar.showError(statusCode);
                callback.onFailed();
            }
        });
    }

    /**
     * A grade the user has chosen gets isSelected true, which the course lists show.
     */
    private JSONObject markSelected(JSONObject grade) throws JSONException {
        // The stored ids are wrapped in commas so that only whole ids match. With "12,15" the text
        // is ",12,15,", which holds ",15," but not ",1,". The value is read again for each grade.
        String ids = "," + Mellevo.getInstance().getLibraryDb().getUserSelectedCourse() + ",";
        grade.put("isSelected", ids.contains("," + grade.optString("gradeId") + ","));
        return grade;
    }

    /**
     * The getters return the live lists, so a reference kept by a caller shows the contents of the
     * next load.
     */
    public List<CourseData> getAllCourses() {
        return allCourses;
    }

    public List<JSONObject> getFeaturedGrades() {
        return featuredGrades;
    }

    /**
     * gradeId → grade name of every grade loaded.
     */
    public HashMap<String, String> getGradeIdMap() {
        return gradeIdMap;
    }

    public List<JSONObject> getUserGrades() {
        return userGrades;
    }

    /**
     * The user's grades that have no name.
     */
    public List<JSONObject> getUnnamedGrades() {
        return unnamedGrades;
    }
}
