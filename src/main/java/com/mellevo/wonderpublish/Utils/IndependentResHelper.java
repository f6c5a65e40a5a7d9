package com.mellevo.wonderpublish.Utils;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.android.wslibrary.database.TableColumns;
import com.android.wslibrary.database.WonderDataSource;
import com.android.wslibrary.models.BookSummary;
import com.android.wslibrary.models.IndependentResModel;
import com.android.wslibrary.models.WonderBook;
import com.android.wslibrary.models.WonderBookChapter;
import com.android.wslibrary.models.WonderNotes;
import com.android.wslibrary.models.WonderQuiz;
import com.android.wslibrary.prefs.PublishSharedPrefs;
import com.mellevo.wonderpublish.Views.Activity.ReadChapterActivity;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * The read state of a list of resources outside the books (current affairs, job alerts, notes,
 * quizzes, videos), for the list screens and their adapters:
 * <ul>
 * <li>the resources the user has opened: the prefs' seen resources, ",id1,id2,";</li>
 * <li>the resources the server has marked new or updated since: the push messages stored in the
 * user database as general data under dataKey + resId ("dataUpdated_IndependentRes_quiz12"), each
 * with "isSeen":false until the resource is opened, as ",id1,id2,".</li>
 * </ul>
 * Opening a resource (removeResource) moves it from the second to the first. The helper also
 * builds the intent that opens a resource in the reader, and keeps the quizzes of the list in the
 * user database, so the list shows before the server answers.
 */
public class IndependentResHelper {

    private static final String TAG = "IndependentResHelper";
    private static final String UPDATED_PREFIX = "dataUpdated_IndependentRes_";
    private static final String CACHE_PREFIX = "IndependentResCache_";

    private final Activity activity;
    private final String dataKey;
    private final String resourceType;
    private String usedResStr = "";
    private String updatedResStr = "";

    /**
     * dataKey: "dataUpdated_IndependentRes_" and the list's resource type, e.g. "quiz".
     */
    public IndependentResHelper(Activity activity, String dataKey) {
        this.activity = activity;
        this.dataKey = dataKey;
        this.resourceType = dataKey.startsWith(UPDATED_PREFIX) ? dataKey.substring(UPDATED_PREFIX.length()) : dataKey;
    }

    /**
     * Reads both states again from the prefs and the user database.
     */
    public void loadCachedResources() {
        usedResStr = PublishSharedPrefs.getInstance(activity).getSeenResources();
        WonderDataSource dataSource = new WonderDataSource(activity, "WonderLibraryUserDB");
        dataSource.openDatabase();
        List<String> recordIds = dataSource.queryGeneralDataIds(dataKey, "isSeen", "\"isSeen\":false");
        dataSource.closeDatabase();
        StringBuilder updated = new StringBuilder();
        for (String recordId : recordIds) {
            if (recordId.startsWith(dataKey) && recordId.length() > dataKey.length()) {
                updated.append(',').append(recordId.substring(dataKey.length()));
            }
        }
        updatedResStr = updated.length() > 0 ? updated.append(',').toString() : "";
    }

    /**
     * The resources the user has opened, ",id1,id2," (ResourceKeys.USED_RES_FORMAT matches one).
     */
    public String getUserId() {
        return usedResStr;
    }

    /**
     * The resources marked new or updated and not opened since, ",id1,id2,"
     * (ResourceKeys.UPDATED_OR_NEW_RES_FORMAT matches one).
     */
    public String getCachedResourcesJson() {
        return updatedResStr;
    }

    /**
     * True when the resource is marked new or updated and has not been opened since.
     */
    public boolean isSeen(String resId) {
        return updatedResStr.contains(String.format(com.android.wslibrary.constants.ResourceKeys.UPDATED_OR_NEW_RES_FORMAT, resId));
    }

    /**
     * The resource has been opened: it counts as opened and its new-or-updated mark goes.
     */
    public void removeResource(IndependentResModel model) {
        markOpened(model.getResId());
    }

    public void removeResource(BookSummary item) {
        markOpened(item.getId());
    }

    /**
     * The intent that opens the resource in the reader, as the one chapter of a book of the list's
     * resources; a link to a pdf file opens as a pdf. A resource marked updated opens with
     * "updated", so the reader fetches it again, and counts as opened from now on.
     */
    public Intent buildOpenIntent(IndependentResModel model, String pageType) {
        Intent intent = new Intent(activity, ReadChapterActivity.class);
        intent.putExtra(ResourceKeys.RESOURCE_ID, model.getResId());
        intent.putExtra(ResourceKeys.RESOURCE_LINK, model.getResLink());
        intent.putExtra(ResourceKeys.RESOURCE_NAME, model.getResName());
        intent.putExtra("book", buildBook(model, pageType));
        intent.putExtra("selectedChapter", 0);
        intent.putExtra("selectedReadSection", 0);
        intent.putExtra("shopView", true);
        intent.putExtra("notesAvailable", 1);
        intent.putExtra("onlyReadAccess", true);
        intent.putExtra("independentContent", true);
        if (model.getResLink() != null && model.getResLink().contains(".pdf")) {
            intent.putExtra("fileType", "pdf");
        }
        if (isSeen(model.getResId())) {
            intent.putExtra("updated", true);
        }
        markOpened(model.getResId());
        return intent;
    }

    /**
     * Keeps a quiz of the list in the user database, with a QuizTable row under its id where none
     * is yet, which ChapterFetcher.fetchQuiz needs to load it; withQuizData also keeps its
     * questions (getJsonQuizData), which are otherwise left as stored.
     */
    public void saveQuiz(IndependentResModel model, boolean withQuizData) {
        String recordId = CACHE_PREFIX + resourceType + "_" + model.getResId();
        WonderDataSource dataSource = new WonderDataSource(activity, "WonderLibraryUserDB");
        dataSource.openDatabase();
        if (dataSource.getQuizByQuery(TableColumns.quizColumns, "quizId=?", new String[]{model.getResId()}) == null)
            dataSource.saveQuiz(new WonderQuiz(model.getResId(), "Multiple Choice Questions"));
        try {
            String stored = dataSource.getGeneralData(recordId);
            String quizData = withQuizData ? model.getJsonQuizData()
                    : stored != null ? new JSONObject(stored).optString("jsonQuizData") : "";
            JSONObject record = new JSONObject();
            record.put("resId", model.getResId());
            record.put("resName", model.getResName());
            record.put("resLink", model.getResLink());
            record.put("createdDate", model.getCreatedDate());
            record.put("bookId", model.getBookId());
            record.put("jsonQuizData", quizData);
            dataSource.saveGeneralData(recordId, record.toString());
        } catch (JSONException e) {
            Log.e(TAG, "saveQuiz: ", e);
        }
        dataSource.closeDatabase();
    }

    /**
     * Reads both states again and puts the quizzes kept in the user database into the list, in
     * the order they were first kept.
     */
    public void refreshCachedResources(List<IndependentResModel> resources) {
        loadCachedResources();
        WonderDataSource dataSource = new WonderDataSource(activity, "WonderLibraryUserDB");
        dataSource.openDatabase();
        List<String> records = dataSource.queryGeneralDataIds(CACHE_PREFIX + resourceType + "_", "", "");
        dataSource.closeDatabase();
        resources.clear();
        for (String record : records) {
            try {
                JSONObject quiz = new JSONObject(record);
                IndependentResModel model = new IndependentResModel(quiz.getString("resId"), quiz.optString("resName"),
                        quiz.optString("resLink"), quiz.optString("createdDate"), resourceType);
                model.setJsonQuizData(quiz.optString("jsonQuizData"));
                resources.add(model);
            } catch (JSONException e) {
                Log.e(TAG, "refreshCachedResources: ", e);
            }
        }
    }

    private void markOpened(String resId) {
        PublishSharedPrefs.getInstance(activity).addSeenResource(resId);
        WonderDataSource dataSource = new WonderDataSource(activity, "WonderLibraryUserDB");
        dataSource.openDatabase();
        String recordId = dataKey + resId;
        String record = dataSource.getGeneralData(recordId);
        if (record != null) {
            try {
                JSONObject update = new JSONObject(record);
                update.put("isSeen", true);
                dataSource.saveGeneralData(recordId, update.toString());
            } catch (JSONException e) {
                Log.e(TAG, "markOpened: ", e);
            }
        }
        dataSource.closeDatabase();
        loadCachedResources();
    }

    private static WonderBook buildBook(IndependentResModel model, String pageType) {
        WonderNotes notes = new WonderNotes(model.getResId(), "-1", "Notes", model.getResLink(), model.getResName(), "");
        WonderBookChapter chapter = new WonderBookChapter("-1", "-1", pageType);
        WonderBook book = new WonderBook("-1", "Independent Resources", "");
        chapter.addNotes(notes);
        book.addChapter(chapter);
        return book;
    }
}
