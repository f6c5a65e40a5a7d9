/*
 * Turns JSON responses from the server into app model objects: book lists, chapter lists,
 * per-chapter resources (quizzes, notes, web and video links, flash cards), quiz question sets,
 * and the id/title maps and string lists used to build tests. Most entry points follow one
 * pattern: getJsonArray pulls a named array ("results", "books" or "chapters"), each element is
 * read with optString so absent keys become empty strings, and a JSONException on one element is
 * logged and skips only that element. processChapterListResponse and processChapterDetailsResponse
 * change the WonderBook and WonderBookChapter passed in, so a chapter must exist before its
 * resources are routed to it. processQuizDetails fills a WonderQuiz whose quiz type has already
 * been set, which decides how each question's answers are read.
 */
package com.mellevo.wonderpublish.Views;

import android.util.Log;

import com.android.wslibrary.models.Challenge;
import com.android.wslibrary.models.Chapter;
import com.android.wslibrary.models.WonderBook;
import com.android.wslibrary.models.WonderBookChapter;
import com.android.wslibrary.models.WonderNotes;
import com.android.wslibrary.models.WonderQuiz;
import com.android.wslibrary.models.WonderWebReference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class handles processing of the JSON responses from the
 * server.
 **/
public class ServerResponseProcessingEngine {
    /**
     * Resource type strings as they appear in "resType". The switches in
     * processChapterDetailsResponse and processQuizDetails compare these exact values,
     * case-sensitively, so any change must match the server text.
     */
    public static final String CHAPTER_RESOURCE_TYPE_QUIZ_MCQ = "Multiple Choice Questions";
    public static final String CHAPTER_RESOURCE_TYPE_QUIZ_FITB = "Fill in the blanks";
    public static final String CHAPTER_RESOURCE_TYPE_QUIZ_MTA = "Match the answers";
    public static final String CHAPTER_RESOURCE_TYPE_QA = "QA";
    public static final String CHAPTER_RESOURCE_TYPE_KEY_VALUE = "KeyValues";

    /**
     * Non-quiz resource types. Notes go to processNotesJson, web and video references both go to
     * processWebRefJson, and flash cards are stored as a quiz.
     */
    public static final String CHAPTER_RESOURCE_TYPE_NOTES = "Notes";
    public static final String CHAPTER_RESOURCE_TYPE_WEB_REF = "Reference Web Links";
    public static final String CHAPTER_RESOURCE_TYPE_VIDEO_REF = "Reference Videos";
    public static final String CHAPTER_RESOURCE_TYPE_FLASH_CARDS = "Flash cards";
    /**
     * Top-level keys of the arrays that wrap each server payload.
     */
    private static final String RESPONSE_KEY_RESULTS = "results";
    private static final String RESPONSE_KEY_BOOKS = "books";
    private static final String RESPONSE_KEY_CHAPTERS = "chapters";
    private static final String LOG_TAG = ServerResponseProcessingEngine.class.getSimpleName();
    /**
     * Compile-time switch for the per-element debug logs. While it is false, no element is turned
     * into a string for logging.
     */
    private static final Boolean enableDebugLogs = false;

    public static int ansPos = 0;

    /**
     * Utility function to parse array in server response based on string key.
     *
     * @param result    The JSONObject containing the response from the server
     * @param resultKey The key for the array in results JSONObject
     * @return List of string containing the array elements
     */
    public static List<String> extractArrayInResponse(JSONObject result, String resultKey) {
        // Returns an empty, non-null list for a null or empty response, or for one without a
        // "results" array, so processTestNumQuestionsResponse can call isEmpty without a null
        // check.
        List<String> resultsArray = new ArrayList<String>();
        if (null == result || 0 == result.length()) return resultsArray;

        JSONArray mainJsonArray = getJsonArray(result, RESPONSE_KEY_RESULTS);
        if (null == mainJsonArray) return resultsArray;

        for (int i = 0; i < mainJsonArray.length(); i++) {
            try {
                JSONObject object = mainJsonArray.getJSONObject(i);
                if (enableDebugLogs)
                    Log.e(LOG_TAG, "BookList: " + object.toString());
                // Adds one entry for each element that is a JSON object, in order. A missing key
                // yields an empty string rather than a skipped entry.
                resultsArray.add(object.optString(resultKey));
            } catch (JSONException ex) {
                Log.e(LOG_TAG, "JSONException", ex);
            }
        }

        return resultsArray;
    }

    /**
     * Utility function to parse map in server response based on string key.
     *
     * @param result      The JSONObject containing the response from the server
     * @param resultKeyId The id for the array in results JSONObject
     * @param resultKey   The key for the array in results JSONObject
     * @return Map of the id and Title strings
     */
    private static final Map<String, String> getIdTitleMaps(
            JSONObject result,
            String resultKeyId,
            String resultKey) {
        // Walks the results the same way as extractArrayInResponse but builds id-to-title pairs. A
        // repeated id keeps the last title seen, and every element without the id field lands
        // under the empty-string key.
        Map<String, String> Maps = new HashMap<String, String>();
        if (null == result || 0 == result.length()) return Maps;

        JSONArray mainJsonArray = getJsonArray(result, RESPONSE_KEY_RESULTS);
        if (null == mainJsonArray) return Maps;

        for (int i = 0; i < mainJsonArray.length(); i++) {
            try {
                JSONObject object = mainJsonArray.getJSONObject(i);
                if (enableDebugLogs)
                    Log.e(LOG_TAG, "BookList: " + object.toString());
                Maps.put(object.optString(resultKeyId), object.optString(resultKey));
            } catch (JSONException ex) {
                Log.e(LOG_TAG, "JSONException", ex);
            }
        }

        return Maps;
    }

    /**
     * Utility method to get JSONArray from a JSONObject
     *
     * @param obj - The JSONObject
     * @param key - The key for the JSONArray to extract
     * @return the JSONArray
     */
    public static final JSONArray getJsonArray(JSONObject obj, String key) {
        // Returns null when the key is absent, when its value is JSON null, or when the value is
        // not an array, and callers treat null as nothing to parse. obj must not be null because
        // isNull is called on it directly.
        JSONArray array = null;
        try {
            if (!obj.isNull(key)) {
                array = obj.getJSONArray(key);
            }

        } catch (JSONException ex) {
            Log.e(LOG_TAG, "JSONException", ex);
        }
        return array;
    }

    /**
     * Utility function to parse map of name and chapter list
     * in server response based on string key.
     *
     * @param result      The JSONObject containing the response from the server
     * @param resultKeyId The id for the array in results JSONObject
     * @param resultKey   The key for the array in results JSONObject
     * @return Map of the name and chapter list
     */
    private static final Map<String, List<Chapter>> getTestChapters(
            JSONObject result,
            String resultKeyId,
            String resultKey,
            String groupKey) {
        // Builds chapter lists keyed by the first entry of each element's groupKey array. For
        // example, results [{id:"7",name:"A",bookId:["b1","b2"]},{id:"8",name:"B",bookId:["b1"]}]
        // give {"b1": [A(7), B(8)]}, and "b2" never becomes a key. An empty group array makes
        // getString(0) throw JSONException, so that element is logged and skipped.
        Map<String, List<Chapter>> Maps = new HashMap<>();
        if (null == result || 0 == result.length()) return Maps;
        String key;

        JSONArray mainJsonArray = getJsonArray(result, RESPONSE_KEY_RESULTS);
        if (null == mainJsonArray) return Maps;

        for (int i = 0; i < mainJsonArray.length(); i++) {
            try {
                JSONObject object = mainJsonArray.getJSONObject(i);
                JSONArray bookIds = object.optJSONArray(groupKey);
                // Chapters are grouped by the first element of their group array only. If that key
                // is missing, optJSONArray returns null and the item is skipped.
                if (null == bookIds) continue;
                key = bookIds.getString(0).toString();
                String id = object.optString(resultKeyId);
                String name = object.optString(resultKey);
                // Chapters are appended in results order. The put on an existing key stores the
                // same list object again.
                if (Maps.containsKey(key)) {
                    List<Chapter> chapter = Maps.get(key);
                    Chapter testChapter = new Chapter();
                    testChapter.setName(name);
                    testChapter.setChapterId(id);
                    chapter.add(testChapter);
                    Maps.put(key, chapter);
                } else {
                    List<Chapter> chapter = new ArrayList<>();
                    Chapter testChapter = new Chapter();
                    testChapter.setName(name);
                    testChapter.setChapterId(id);
                    chapter.add(testChapter);
                    Maps.put(key, chapter);
                }
            } catch (JSONException ex) {
                Log.e(LOG_TAG, "JSONException", ex);
            }
        }

        return Maps;
    }

    /**
     * Function to process book details response from the server and
     * store the details in the corresponding WonderBook object.
     *
     * @param object            The JSONObject containing the book details
     * @param wonderBook The WonderBook object to store the details
     */
    public static final void processBookDetailsResponse(
            WonderBook wonderBook,
            JSONObject object) {
        if (enableDebugLogs)
            Log.e(LOG_TAG, "BookDetails: " + object.toString());

        String bookDesc = null;
        JSONArray chapters = null;

        // optString returns "" when bookDesc is absent, so the description set here is never null.
        bookDesc = object.optString("bookDesc");
        wonderBook.setDescription(bookDesc);

        try {
            // getJSONObject throws if "publisher" is missing or is not an object. The catch then
            // leaves chaptersPrice unset, but the description set above is kept.
            JSONObject publisher = object.getJSONObject("publisher");
            wonderBook.setPublisher(publisher);

            chapters = new JSONArray();
            wonderBook.setChaptersPrice(chapters.toString());
        } catch (JSONException ex) {
            Log.e(LOG_TAG, "JSONException", ex);
        }
    }

    /**
     * Function to process Book list response and convert the books into
     * WonderBook objects
     *
     * @param result The JSONObject containing the response from the server
     * @return List of WonderBook objects
     */
    public static final List<WonderBook> processBookListResponse(JSONObject result) {
        // Unlike the other list parsers, this returns null rather than an empty list for a null or
        // empty response or one without a "books" array, so callers must check for null. An empty
        // "books" array yields an empty list.
        List<WonderBook> resultsArray = null;
        if (null == result || 0 == result.length()) return resultsArray;

        JSONArray mainJsonArray = getJsonArray(result, RESPONSE_KEY_BOOKS);
        if (null == mainJsonArray) return resultsArray;

        resultsArray = new ArrayList<WonderBook>(0);
        for (int i = 0; i < mainJsonArray.length(); i++) {
            try {
                JSONObject object = mainJsonArray.getJSONObject(i);
                if (enableDebugLogs)
                    Log.e(LOG_TAG, "BookList: " + object.toString());

                String id = object.optString("id");
                String title = object.optString("title");
                String publisher = object.optString("publisher");
                String subject = object.optString("subjectyear");
                String coverImage = object.optString("coverImage");
                String listPrice = object.optString("listPrice");
                String rating = object.optString("rating");
                String offerPrice = object.optString("offerPrice");
                // Every field comes from optString, so absent keys become "". Prices and rating
                // are kept as strings and are not parsed.
                WonderBook wonderBook = new WonderBook(id, title, publisher);
                wonderBook.setSubjectYear(subject);
                wonderBook.setDisplayImage(coverImage);
                wonderBook.setListPrice(listPrice);
                wonderBook.setStoreRating(rating);
                wonderBook.setOfferPrice(offerPrice);

                // The book type is set only when the key is present, so a response without it
                // leaves the WonderBook's book type untouched.
                if(object.has("bookType"))
                {
                    String bookType = object.optString("bookType");
                    wonderBook.setBookType(bookType);
                }

                resultsArray.add(wonderBook);
            } catch (JSONException ex) {
                Log.e(LOG_TAG, "JSONException", ex);
            }
        }

        return resultsArray;
    }

    /**
     * Function to process book chapter json object and update the
     * given WonderBookChapter with all the resource details
     */
    public static final void processChapterDetailsResponse(WonderBook wonderBook, WonderBookChapter WBChapter,
                                                           JSONObject resultArray) {
        List<WonderBookChapter> resultsArray = new ArrayList<WonderBookChapter>(0);
        // resultArray goes straight to getJsonArray, so it must not be null. A missing "results"
        // array returns without touching the chapter.
        JSONArray mainJsonArray = getJsonArray(resultArray, RESPONSE_KEY_RESULTS);
        if (null == mainJsonArray) return;

        for (int i = 0; i < mainJsonArray.length(); i++) {
            try {
                JSONObject object = mainJsonArray.getJSONObject(i);
                if (enableDebugLogs)
                    Log.e(LOG_TAG, "ChapterDetails: " + object.toString());

                // A resource with no resType reads as "", which matches no case and is ignored, as
                // is any unknown type.
                String resType = object.optString("resType");

                //Multiple Choice Questions
                //Fill in the blanks
                //Match the answers

                switch (resType) {
                    // QA resources and the three quiz types all go through processQuizJson, so
                    // each becomes a WonderQuiz added to the chapter.
                    case CHAPTER_RESOURCE_TYPE_QA:

                        processQuizJson(wonderBook, WBChapter, object );

                        break;
                    case CHAPTER_RESOURCE_TYPE_NOTES:
                        processNotesJson(wonderBook, WBChapter, object);

                        break;
                    case CHAPTER_RESOURCE_TYPE_WEB_REF:
                        processWebRefJson(wonderBook, WBChapter, object);
                        break;
                    // Video references take the same path as web links. The only thing that tells
                    // them apart is the resType stored on the WonderWebReference.
                    case CHAPTER_RESOURCE_TYPE_VIDEO_REF:
                        processWebRefJson(wonderBook, WBChapter, object);
                        break;
                    case CHAPTER_RESOURCE_TYPE_FLASH_CARDS:
                        processFlashCardJson(wonderBook, WBChapter, object);
                        break;
                    case CHAPTER_RESOURCE_TYPE_QUIZ_MCQ:
                    case CHAPTER_RESOURCE_TYPE_QUIZ_FITB:
                    case CHAPTER_RESOURCE_TYPE_QUIZ_MTA:
                        processQuizJson(wonderBook, WBChapter, object );
                        break;
                }

            } catch (JSONException ex) {
                Log.e(LOG_TAG, "JSONException", ex);
            } catch (IllegalArgumentException ex) {
                Log.e(LOG_TAG, "IllegalArgumentException", ex);
            }

        }
    }

    /**
     * Function to process Book chapter list response and convert the topics into
     * WonderBookChapter objects
     *
     * @param result The JSONObject containing the response from the server
     * @return List of WonderBook objects
     */
    public static final List<WonderBookChapter> processChapterListResponse(WonderBook wonderBook,
                                                                           JSONObject result) {
        // Returns null when the response has no "chapters" array, but an empty list when the array
        // is empty. Each parsed chapter is both returned and passed to wonderBook.addChapter.
        List<WonderBookChapter> resultsArray = new ArrayList<WonderBookChapter>(0);
        JSONArray mainJsonArray = getJsonArray(result, RESPONSE_KEY_CHAPTERS);
        if (null == mainJsonArray) return null;

        for (int i = 0; i < mainJsonArray.length(); i++) {
            try {
                JSONObject object = mainJsonArray.getJSONObject(i);
                if (enableDebugLogs)
                    Log.e(LOG_TAG, "ChapterList: " + object.toString());

                String id = object.optString("chapterId");
                String title = object.optString("name");
                // Here ids come from "chapterId" and titles from "name". The preview path instead
                // reads "topicId" and "topicName" from "results".
                WonderBookChapter wbChapter = new WonderBookChapter(wonderBook.getID(), id, title);

                resultsArray.add(wbChapter);
                wonderBook.addChapter(wbChapter);
            } catch (JSONException ex) {
                Log.e(LOG_TAG, "JSONException", ex);
            }
        }

        return resultsArray;
    }

    /**
     * Function to process flash card json response and add it to the supplied
     * WonderBookChapter object as a quiz
     *
     */
    private static void processFlashCardJson(WonderBook wonderBook,
                                             WonderBookChapter WBChapter,
                                             JSONObject object) {
        if (enableDebugLogs)
            Log.e(LOG_TAG, "Quiz: " + object.toString());

        // A flash card is modeled as a WonderQuiz keyed by the resource "id", whereas
        // processQuizJson keys quizzes by their resLink.
        String id = object.optString("id");
        String name = object.optString("resName");
        String topic_id = object.optString("topicId");

        String resType = object.optString("resType");
        String date_created = object.optString("dateCreated");
        // Stored values use '#' where ':' belongs, so every '#' is turned back, e.g. "10#30#00"
        // becomes "10:30:00". '#' has no special meaning in the regex that replaceAll takes.
        date_created = date_created.replaceAll("#", ":");

        String mode = object.optString("quizMode");
        String topic_desc = object.optString("chapterDesc");

        WonderQuiz wonderQuiz = new WonderQuiz(id, resType);
        wonderQuiz.setChapId(topic_id);
        wonderQuiz.setBookId(wonderBook.getID());
        wonderQuiz.setDateCreated(date_created);
        wonderQuiz.setQuizMode(mode);
        wonderQuiz.setQuizName(name);

        // Each flash card or quiz overwrites the chapter description with its own chapterDesc, so
        // the last such resource processed wins.
        WBChapter.setChapterDesc(topic_desc);
        WBChapter.addQuiz(wonderQuiz);
    }

    /**
     * Utility function to process notes json response and update the supplied
     * WonderBookChapter object with the notes details
     *
     */
    private static void processNotesJson(WonderBook wonderBook,
                                         WonderBookChapter WBChapter,
                                         JSONObject object) {
        if (enableDebugLogs)
            Log.e(LOG_TAG, "Notes: " + object.toString());

        String id = object.optString("id");
        String topic_id = object.optString("topicId");
        String link = object.optString("resLink");
        // As in the other resource parsers, '#' is mapped back to ':' in both the link and the
        // date before they are used.
        link = link.replaceAll("#", ":");
        String resType = object.optString("resType");
        String date_created = object.optString("dateCreated");
        date_created = date_created.replaceAll("#", ":");
        String name = object.optString("resName");
        String mode = object.optString("quizMode");
        String desc = object.optString("chapterDesc");
        String sharing = object.optString("sharing");
        String creatorname = object.optString("creatorname");


        // The description goes to the constructor here and is set again below through
        // setDescription.
        WonderNotes wonderNotes = new WonderNotes(id, topic_id, resType, link, name,desc);
        String notesDate = date_created;

        // The dateCreated value must be exactly in the form yyyy-MM-dd'T'HH:mm:ss'Z' after '#' has
        // been replaced with ':'. Any other form makes parseDateTime throw
        // IllegalArgumentException; processChapterDetailsResponse catches it and skips this note.
        org.joda.time.format.DateTimeFormatter dateTimeFormat = org.joda.time.format.DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZoneUTC();
        // The time is parsed as UTC and then printed with milliseconds in the device's default
        // zone. For example, 23:30 UTC in a zone at UTC+2 becomes 01:30 of the next day.
        org.joda.time.DateTime dateTime = dateTimeFormat.parseDateTime(notesDate);
        DateTimeFormatter df = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                .withZone(DateTimeZone.getDefault());
        String convertedDate = df.print(dateTime);


        // convertedDate is read back without an explicit zone, so Joda uses the default zone, the
        // same zone it was printed in. The final "dd.MM.yy" print therefore shows the local
        // calendar day. The quoted 'Z' is only literal text and does not make the value UTC.
        DateTimeFormatter format = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        DateTime s1forment2 = format.parseDateTime(convertedDate);
        DateTimeFormatter dd = DateTimeFormat.forPattern("dd.MM.yy").withZone(DateTimeZone.getDefault());
        String formattedDate = dd.print(s1forment2);

        wonderNotes.setDateCreated(formattedDate);
        wonderNotes.setDescription(desc);
        String fileType = object.optString("fileType");
        wonderNotes.setFileType(fileType);
        wonderNotes.setMode(mode);
        wonderNotes.setAuthor(creatorname);

        // A JSON null sharing value reads back as the text "null" and sends the note to the plain
        // notes list. Any other value, including "" for a missing key, marks it shareable and puts
        // it in the shareable list.
        if(sharing != null && !sharing.equalsIgnoreCase("null")){
            wonderNotes.setSharing(true);
            WBChapter.addShareableNotes(wonderNotes);
        }else{
            wonderNotes.setSharing(false);
            WBChapter.addNotes(wonderNotes);
        }
    }

    /**
     * Function to process Book chapter list response for the APK preview version
     *
     * @param result The JSONObject containing the response from the server
     * @return List of WonderBook objects
     */
    public static final List<WonderBookChapter> processPreviewChapterListResponse(
            WonderBook wonderBook,
            JSONObject result) {
        // Only the first element of "results" becomes a chapter. An empty array makes
        // getJSONObject(0) throw, which is logged and leaves an empty list, while a missing array
        // returns null.
        List<WonderBookChapter> resultsArray = new ArrayList<WonderBookChapter>(0);
        JSONArray mainJsonArray = getJsonArray(result, RESPONSE_KEY_RESULTS);
        if (null == mainJsonArray) return null;

        try {
            JSONObject object = mainJsonArray.getJSONObject(0);
            if (enableDebugLogs)
                Log.e(LOG_TAG, "ChapterList: " + object.toString());

            String id = object.optString("topicId");
            String title = object.optString("topicName");
            WonderBookChapter wbChapter = new WonderBookChapter(wonderBook.getID(), id, title);

            resultsArray.add(wbChapter);
            wonderBook.addChapter(wbChapter);
        } catch (JSONException ex) {
            Log.e(LOG_TAG, "JSONException", ex);
        }

        return resultsArray;
    }

    /**
     * Fills wonderQuiz from a quiz response and returns true when the passage flag is set or at
     * least one question object was read. getQuizType() must already hold a quiz resType string,
     * because it picks how answers are parsed; other types give challenges with no options and
     * answer index -1. The method returns false at once when "results" is missing, leaving
     * wonderQuiz untouched.
     */
    public static Boolean processQuizDetails(WonderQuiz wonderQuiz, JSONObject result) {
        int i = 0, j=0;
        Boolean ret = false;
        Challenge challenge = null;

        JSONArray quizArray = getJsonArray(result, RESPONSE_KEY_RESULTS);
        if (null == quizArray) return false;

        // The top-level passage fields default to "false" and "" when absent. isPassage counts
        // only when its text equals "true", ignoring case.
        String isPassage = result.optString("isPassage", "false");
        String passage = result.optString("passage", "");
        String description = result.optString("description", "");

        Integer isPassageValid = 0;
        if(isPassage.equalsIgnoreCase("true")){
            isPassageValid = 1;
        }

        description = Utils.stripHtml(description);
        wonderQuiz.setPassageText(passage);
        wonderQuiz.setDescriptionText(description);
        wonderQuiz.setPassageValid(isPassageValid);
        // The raw question array is stored as a string before per-question parsing, so it is kept
        // even if every question then fails.
        wonderQuiz.setQuizJsonString(quizArray.toString());

        if(isPassageValid > 0){
            ret = true;
        }

        // Process the individual question array and populate WonderQuiz object
        int numChoices = 6;
        // answers starts with numChoices (six) slots, while maxChoices is the count passed to
        // Utils.extractArrayFromJson and the bound on how many "ans" fields are checked for the
        // correct choice.
        Integer maxChoices = WonderQuiz.QUIZ_MCQ_MAX_CHOICES;

        // extract challenge individually and populate in the WonderQuiz object
        for (i = 0; i < quizArray.length(); i++) {
            try {

                JSONObject object = quizArray.getJSONObject(i);
                String quizType = wonderQuiz.getQuizType();
                String challengeID = object.optString("id");
                String passageText = object.optString("ps");
                String fileName = object.optString("fileName");
                description = object.optString("directions");
                description = Utils.stripHtml(description);
                String section = null;
                section = object.optString("section");
                section = Utils.stripHtml(section);
                String ansDescription = object.optString("answerDescription");

                // Every question starts with six empty answers and no options. The type-specific
                // case below replaces or fills them.
                String [] answers = new String[numChoices];
                String [] options = new String[0];
                String [] fileOptions = new String[0];

                for(j=0; j<numChoices; j++)
                    answers[j] = "";

                int correctIndex = -1;
                List<String> list = null;

                switch(quizType){
                    case CHAPTER_RESOURCE_TYPE_QUIZ_FITB:{

                        String[] a = null;
                        // For fill-in-the-blank, answer entries whose text is exactly "null" are
                        // dropped and the rest kept in order; e.g. ["x","null","y"] gives answers
                        // ["x","y"]. The first pass counts the valid entries so the second can
                        // size the array exactly. matches is a whole-string match, so only the
                        // exact word is removed.
                        a = Utils.extractArrayFromJson(object, "ans", maxChoices);
                        int valid_count = 0;
                        for (j = 0; j < a.length; j++) {
                            if (a[j].matches("null"))
                                continue;
                            else
                                valid_count++;
                        }

                        answers = new String[valid_count];
                        options = new String[0];
                        fileOptions = new String[0];
                        int ii = 0;
                        for (j = 0; j < a.length; j++) {
                            if (a[j].matches("null"))
                                continue;
                            answers[ii] = a[j];
                            ii++;
                        }

                    } break;

                    case CHAPTER_RESOURCE_TYPE_QA:
                    case CHAPTER_RESOURCE_TYPE_QUIZ_MCQ:{
                        options = Utils.extractArrayFromJson(object, "op", maxChoices);
                        list = new ArrayList<String>(Arrays.asList(options));
                        fileOptions = Utils.extractArrayFromJson(object, "fileoption", maxChoices);

                        correctIndex = -1;
                        // The correct option is the first j for which field "ans"+(j+1) is exactly
                        // "Yes"; e.g. ans1="No", ans2="Yes" gives correctIndex 1. If none says
                        // "Yes", correctIndex stays -1 and the answers stay empty. The local
                        // ansPos hides the static field of the same name.
                        for(j=0; j<maxChoices; j++){
                            String ansPos = object.optString("ans" +(j+1));
                            if(ansPos.matches("Yes")){
                                correctIndex = j;
                                break;
                            }
                        }

                        if(correctIndex != -1) {
                            // The correct answer goes into answers[0]. It is taken from the text
                            // options when the first option holds real text, and from the file
                            // options when the first file option does; when both hold, the file
                            // option wins because it is assigned second.
                            if (!list.get(0).matches("") && !list.get(0).matches("null"))
                                answers[0] = list.get(correctIndex);
                            if (!fileOptions[0].matches("") && !fileOptions[0].matches("null"))
                                answers[0] = fileOptions[correctIndex];
                        }

                    } break;
                    case CHAPTER_RESOURCE_TYPE_QUIZ_MTA:{

                        options = new String[0];
                        list = new ArrayList<String>(0);
                        correctIndex = -1;
                        // Match-the-answers keeps only the HTML-stripped "ans1" text in
                        // answers[0]. Options stay empty and the answer index stays -1.
                        answers[0] = object.optString("ans" +String.valueOf(1));
                        answers[0] = Utils.stripHtml(answers[0]);
                        fileOptions = Utils.extractArrayFromJson(object, "fileoption", maxChoices);

                    } break;

                    default:{
                        options = new String[0];
                        list = null;
                        correctIndex = -1;
                    } break;
                }

                // options is rebuilt from list. For QA and MCQ it equals the parsed options, and
                // for every other type it ends up as an empty array.
                if(list != null)
                    options = list.toArray(new String[list.size()]);
                else
                    options = new String[0];

                /* Initialise for a single choice question */
                challenge = new Challenge(challengeID, passageText, answers, options);
                // Each question becomes a Challenge tied to this quiz by its id, and ret turns
                // true once any question has been added.
                challenge.setQuizId(wonderQuiz.getID());
                challenge.setFileName(fileName);
                challenge.setDirections(description);
                challenge.setSection(section);
                challenge.setAnswerDescription(ansDescription);
                challenge.setFileOptions(fileOptions);
                challenge.setAnswerIndex(correctIndex);
                wonderQuiz.addChallenge(challenge);
                ret = true;
            } catch (JSONException ex) {
                // A question element that is not a JSON object is logged and skipped, and the
                // others still become challenges.
                Log.e(LOG_TAG, "JSONException", ex);
            }
        }//for-each challenge

        return ret;
    }

    /**
     * Utility function to process quiz json response
     *
     */
    private static void processQuizJson(WonderBook wonderBook,
                                        WonderBookChapter WBChapter,
                                        JSONObject object) {
        if (enableDebugLogs)
            Log.e(LOG_TAG, "Quiz: " + object.toString());


        // The quiz is keyed by its resLink with '#' mapped back to ':', and that text is the id
        // passed to WonderQuiz along with the resType.
        String link = object.optString("resLink");
        link = link.replaceAll("#", ":");
        String name = object.optString("resName");
        String topic_id = object.optString("topicId");

        String resType = object.optString("resType");
        String date_created = object.optString("dateCreated");
        date_created = date_created.replaceAll("#", ":");


        String mode = object.optString("quizMode");
        String topic_desc = object.optString("chapterDesc");

        WonderQuiz wonderQuiz = new WonderQuiz(link, resType);
        wonderQuiz.setChapId(topic_id);
        wonderQuiz.setBookId(wonderBook.getID());
        wonderQuiz.setDateCreated(date_created);
        wonderQuiz.setQuizMode(mode);
        wonderQuiz.setQuizName(name);

        WBChapter.setChapterDesc(topic_desc);
        WBChapter.addQuiz(wonderQuiz);
    }

    /**
     * Utility function to process web ref json response
     *
     */
    private static void processWebRefJson(WonderBook wonderBook,
                                          WonderBookChapter WBChapter,
                                          JSONObject object) {
        if (enableDebugLogs)
            Log.d(LOG_TAG, "WebLink: " + object.toString());

        // Only id, topicId, resLink, resType, dateCreated, resName and quizMode reach the
        // WonderWebReference. The link and the date have '#' mapped back to ':'.
        String id = object.optString("id");
        String topic_id = object.optString("topicId");
        String link = object.optString("resLink");
        link = link.replaceAll("#", ":");
        String resType = object.optString("resType");
        String date_created = object.optString("dateCreated");
        date_created = date_created.replaceAll("#", ":");
        String name = object.optString("resName");
        String mode = object.optString("quizMode");
        String topic_desc = object.optString("quizMode");
        String url = object.optString("quizMode");
        ;
        String creatorid = object.optString("quizMode");
        String creatorname = object.optString("quizMode");
        String sharing = object.optString("quizMode");
        ;


        WonderWebReference wonderWebReference = new WonderWebReference(id, topic_id, resType, link, name);
        wonderWebReference.setDateCreated(date_created);
        wonderWebReference.setMode(mode);
        WBChapter.addWebRefLink(wonderWebReference);
    }

    /**
     * Maps each test book's "bookId" to its "title". An empty or missing response gives an empty
     * map.
     */
    public static final Map<String,String> processTestBookListResponse(JSONObject result) {
        return getIdTitleMaps( result,"bookId", "title");
    }

    /**
     * Groups test chapters by the first entry of their "bookId" array, each chapter built from
     * "id" and "name".
     */
    public static final Map<String,List<Chapter>> processTestChapterListResponse(JSONObject result) {
        return getTestChapters( result,"id", "name", "bookId");
    }

    /**
     * Returns one resType string for each results element, in order, with duplicates kept.
     */
    public static List<String> processTestQuizTypesResponse(JSONObject result) {
        return extractArrayInResponse(result, "resType");

    }

    /**
     * Returns one diffLevel string for each results element, in order, with duplicates kept.
     */
    public static List<String> processTestQuizLevelsResponse(JSONObject result) {
        return extractArrayInResponse(result, "diffLevel");

    }

    public static int processTestNumQuestionsResponse(JSONObject result) {
        // Stays 0 when the response is null or empty or has no results.
        int numQuestions = 0;

        List<String> arrayQuestions = extractArrayInResponse(result,"questions");

        if(!arrayQuestions.isEmpty()){
            // Only the first result's "questions" value is used. A missing or non-numeric value
            // leaves the count at zero.
            try {
                numQuestions = Integer.parseInt(arrayQuestions.get(0));
            } catch (NumberFormatException ex) {
                Log.e(LOG_TAG, "NumberFormatException", ex);
            }
        }

        return numQuestions;

    }

    /**
     * Builds a quiz for a generated test: name is used as the constructor type, the quiz name and
     * the quiz type, and one fixed literal id fills the quiz, chapter and book ids. Because the
     * type drives answer parsing in processQuizDetails, name must equal a quiz resType string for
     * answers to be read. The boolean from processQuizDetails is not used, so the quiz is returned
     * even when no questions were parsed.
     */
    public static WonderQuiz processTestCreateResponse(String name, JSONObject result) {

        WonderQuiz wonderQuiz;
        wonderQuiz = new WonderQuiz("0123456789ABCDEF", name);
        wonderQuiz.setQuizName(name);
        wonderQuiz.setQuizType(name);
        wonderQuiz.setChapId("0123456789ABCDEF");
        wonderQuiz.setBookId("0123456789ABCDEF");
        processQuizDetails(wonderQuiz, result);

        return wonderQuiz;
    }
}
