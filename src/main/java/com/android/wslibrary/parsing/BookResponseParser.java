/*
 * Converts JSON responses from a book service into model objects: book lists, book details,
 * banners, chapter indexes, chapter resources and quiz questions. The only shared mutable state is
 * bookCache. setBookCache fills it, applyBookMetadata reads it while parseBookList or
 * parseBookListWithPrices run, and both of those methods clear it once their loop ends, so it has
 * to be set again before each list parse that needs metadata. For chapters, parseChapterList
 * attaches chapters to a book. parseChapterDetails then routes each resource by its resType to
 * parseNotes, parseWebLink or parseQuiz, which attach results to the chapter, and parseQuizDetails
 * later fills a quiz's challenges from its own JSON object. Most per-entry JSON failures are
 * logged and that entry is skipped, so one bad element does not abort a list.
 */
package com.android.wslibrary.parsing;

import android.util.Log;

import com.android.wslibrary.models.BookImage;
import com.android.wslibrary.models.Challenge;
import com.android.wslibrary.models.WonderBook;
import com.android.wslibrary.models.WonderBookChapter;
import com.android.wslibrary.models.WonderNotes;
import com.android.wslibrary.models.WonderQuiz;
import com.android.wslibrary.models.WonderWebReference;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BookResponseParser {

    /**
     * Gates the raw-JSON log dumps in the parsers; while it is false, none of those branches log
     * anything.
     */
    private static final Boolean loggingEnabled = false;
    private static final String TAG = "com.android.wslibrary.c.f";

    // Book metadata (grade, syllabus, subject) used while parsing book lists
    private static volatile JSONArray bookCache;

    /**
     * Adds required params to elements in array
     */
    public static JSONArray addRequiredParams(JSONArray elements, HashMap<String, String> params){
        // Returns an empty array when elements is null or empty; otherwise the result holds one
        // entry per element that is a JSON object.
        JSONArray arrayToReturn = new JSONArray();

        // The key set is copied into a list so the inner loop can index keys and look up each
        // value by key.
        List<String> paramsList = new ArrayList<>(params.keySet());

        if(elements != null && elements.length() >= 1){
            for(int i =0; i<elements.length(); i++){
                try {
                    JSONObject currElement = elements.getJSONObject(i);
                    for(int j=0; j<paramsList.size(); j++){
                        // This writes into the object held by the input array itself, so the
                        // caller's elements change too and the returned array shares those same
                        // objects; in org.json, putting a null value removes the key instead.
                        currElement.put(paramsList.get(j), params.get(paramsList.get(j)));
                    }
                    arrayToReturn.put(currElement);
                } catch (JSONException e) {
                    // An element that is not a JSON object throws here and is left out of the
                    // result while the remaining elements still get processed.
                    Log.e("WSProcessingEng", "addRequiredParamsToElements: ", e);
                }
            }
        }

        return arrayToReturn;
    }

    /**
     * Collects grade, syllabus and subject from every cache entry whose bookId matches the book
     * id, ignoring case. It is synchronized on the class so that reading the volatile cache does
     * not interleave with another list parse doing the same.
     */
    private static synchronized void applyBookMetadata(WonderBook wonderBook){
        String grade = "";
        String subject = "";
        String syllabus = "";

        // With no cache, or an empty one, the book's grade, syllabus and subject are not touched
        // at all.
        if(bookCache != null && bookCache.length() > 0){
            for(int i=0; i<bookCache.length(); i++){
                try {
                    JSONObject jsonObject = bookCache.getJSONObject(i);

                    if(jsonObject.optString("bookId").equalsIgnoreCase(wonderBook.getID())){
                        // Each value ends up wrapped in commas: a first match with grade "5" gives
                        // ",5,", and a second match with grade "8" then gives ",5,8,". The same
                        // pattern applies to syllabus and subject.
                        if(grade.isEmpty()) {
                            grade = grade + "," + jsonObject.optString("grade") + ",";
                        }else{
                            grade = grade + jsonObject.optString("grade") + ",";
                        }

                        if(syllabus.isEmpty()) {
                            syllabus = syllabus + "," + jsonObject.optString("syllabus") + ",";
                        }else{
                            syllabus = syllabus + jsonObject.optString("syllabus") + ",";
                        }

                        if(subject.isEmpty()) {
                            subject = subject + "," + jsonObject.optString("subject") + ",";
                        }else{
                            subject = subject + jsonObject.optString("subject") + ",";
                        }
                    }

                } catch (JSONException e) {
                    // A cache entry that is not a JSON object is logged and skipped; the remaining
                    // entries are still matched.
                    Log.e("WSProcessingEng", e.getMessage());
                }
            }

            // If the cache is non-empty but nothing matched, all three fields are set to empty
            // strings.
            wonderBook.setGrade(grade);
            wonderBook.setSyllabus(syllabus);
            wonderBook.setSubject(subject);
        }

    }

    /**
     * Returns null when the key is missing, holds JSON null, or holds something other than an
     * array, because that last case throws and is caught. jsonObject itself must not be null.
     */
    public static final JSONArray getJSONArraySafe(JSONObject jsonObject, String key){
        JSONArray jsonSubObject = null;
        try {
            if(!jsonObject.isNull(key)){
                jsonSubObject = jsonObject.getJSONArray(key);
            }
        } catch (JSONException e) {
            Log.e(TAG, "getJSONArray", e);
        }
        return jsonSubObject;
    }

    /**
     * A new Gson instance is built on every call. Passing a Type rather than a Class lets callers
     * deserialize generic types such as lists.
     */
    public static <T> T fromJson(String json, Type type) {
        return new com.google.gson.Gson().fromJson(json, type);
    }

    /**
     * Builds one BookImage per banner entry; a null input gives an empty list.
     */
    public static List<BookImage> parseBanners(JSONArray bannersList){

        List<BookImage> bannerArrayList = new ArrayList<>();
        if(bannersList != null){
            for(int i =0; i < bannersList.length(); i++) {
                try {
                    JSONObject val = bannersList.getJSONObject(i);
                    String bId = val.optString("id");
                    String bName = val.optString("imageName");
                    String bPath = val.optString("imagePath");
                    String bookId = val.optString("bookId");
                    // The id must parse as an int. A missing id becomes "" through optString,
                    // parseInt("") throws NumberFormatException, and the generic catch drops just
                    // that banner.
                    BookImage bannerBook = new BookImage(Integer.parseInt(bId), bName, bPath, bookId);
                    bannerArrayList.add(bannerBook);
                } catch (Exception e) {
                    Log.e(TAG, "processBannersResponse: ", e);
                }
            }
        }

        return bannerArrayList;
    }

    /**
     * Copies the description and the full details JSON onto the book; a null book is ignored.
     */
    public static final void parseBookDetails(WonderBook wonderBook, JSONObject jsonObject){

        if(loggingEnabled){
            Log.e(TAG, "BookDetails: "+jsonObject.toString());
        }
        if(wonderBook != null) {
            wonderBook.setDescription(jsonObject.optString("bookDesc"));
            wonderBook.setBookDetailsString(jsonObject.toString());
            try {
                // publisher must be a JSON object. If it is not, the exception skips the
                // chaptersPrice step, but the description and details string set above are kept.
                wonderBook.setPublisher(jsonObject.getJSONObject("publisher"));
                // A missing or null chaptersPrice is stored as the string "[]" so the field always
                // holds JSON array text.
                if (!jsonObject.isNull("chaptersPrice")) {
                    wonderBook.setChaptersPrice(jsonObject.getJSONArray("chaptersPrice").toString());
                } else {
                    wonderBook.setChaptersPrice(new JSONArray().toString());
                }
            } catch (JSONException e) {
                Log.e(TAG, "processBookDetailsResponse", e);
            }
        }
    }

    /**
     * Returns null for a null or empty wrapper, or when "books" is not an array. An empty "books"
     * array gives an empty list.
     */
    public static final List<WonderBook> parseBookList(JSONObject bookListWrapper){

        if (bookListWrapper == null || bookListWrapper.length() == 0) {
            return null;
        }

        List<WonderBook> bookArrList = new ArrayList<WonderBook>(0);
        final JSONArray bookList = getJSONArraySafe(bookListWrapper, "books");

        // This early return happens before the cache is cleared at the end, so a bookCache set
        // beforehand stays in place for the next call.
        if(bookList == null)
            return null;

        for (int i = 0; i < bookList.length(); i++) {

            try {

                JSONObject jsonObject = bookList.getJSONObject(i);

                if(loggingEnabled) {
                    Log.e(TAG, "BookList: " + jsonObject.toString());
                }

                String ISBN = jsonObject.optString("id");
                String bookTitle = jsonObject.optString("title");
                String publisher = jsonObject.optString("publisher");
                WonderBook book = new WonderBook(ISBN, bookTitle, publisher);

                book.setSubjectYear(jsonObject.optString("subjectyear"));
                book.setDisplayImage(jsonObject.optString("coverImage"));
                book.setListPrice(jsonObject.optString("listPrice"));
                book.setStoreRating(jsonObject.optString("rating"));
                book.setOfferPrice(jsonObject.optString("offerPrice"));
                if(jsonObject.has("level")){
                    book.setLevel(jsonObject.optString("level"));
                }

                // Must run after the book is built because it matches cache entries against the
                // book id.
                applyBookMetadata(book);

                if(jsonObject.has("bookType")){
                    book.setBookType(jsonObject.optString("bookType"));
                }

                //Add serverTime to jsonObject
                jsonObject.put("serverTime", bookListWrapper.optString("serverTime"));

                //Add tests taken to jsonObject
                if(bookListWrapper.has("testsTaken")) {
                    // Every book's JSON gets the same wrapper-level serverTime and testsTaken.
                    // Because jsonObject is the object inside the wrapper's array, the wrapper is
                    // changed in place as well.
                    jsonObject.put("testsTaken", bookListWrapper.optJSONArray("testsTaken"));
                } else {
                    // An absent testsTaken is stored as an empty array, so readers of the stored
                    // JSON always find the key.
                    jsonObject.put("testsTaken", new JSONArray());
                }

                // These three fields are read after the additions above; missing keys become empty
                // strings through optString.
                book.setshowInLibrary(jsonObject.optString("showInLibrary"));
                book.setDateCreated(jsonObject.optString("dateAdded"));
                book.setshowDiscount(jsonObject.optString("showDiscount"));

                //store json string of each book
                book.setISBN(jsonObject.toString());

                // Duplicate detection depends on WonderBook.equals, and the first occurrence wins.
                if (!bookArrList.contains(book)) {
                    bookArrList.add(book);
                }

            } catch (JSONException e) {
                // A book entry that fails is logged and left out; the loop goes on with the next
                // one.
                Log.e(TAG, "processBookListResponse", e);
            }
        }

        //Clean bookCache
        bookCache = null;

        return bookArrList;
    }

    /**
     * Follows the same flow as parseBookList and also records which books carry a price. Unlike
     * parseBookList, it does not read level, dateAdded or showDiscount.
     */
    public static final List<WonderBook> parseBookListWithPrices(JSONObject bookListWrapper, List<String> booksHavingPricesList){

        if (bookListWrapper == null || bookListWrapper.length() == 0) {
            return null;
        }

        List<WonderBook> bookArrList = new ArrayList<WonderBook>(0);

        final JSONArray bookList = getJSONArraySafe(bookListWrapper, "books");

        if(bookList == null)
            return null;

        for (int i = 0; i < bookList.length(); i++) {

            try {

                JSONObject jsonObject = bookList.getJSONObject(i);

                if(loggingEnabled) {
                    Log.e(TAG, "BookList: " + jsonObject.toString());
                }
                String ISBN = jsonObject.optString("id");
                String bookTitle = jsonObject.optString("title");
                String publisher = jsonObject.optString("publisher");
                WonderBook book = new WonderBook(ISBN, bookTitle, publisher);
                book.setSubjectYear(jsonObject.optString("subjectyear"));
                book.setDisplayImage(jsonObject.optString("coverImage"));
                book.setListPrice(jsonObject.optString("listPrice"));
                book.setStoreRating(jsonObject.optString("rating"));
                book.setOfferPrice(jsonObject.optString("offerPrice"));
                // "price" is read only to build booksHavingPricesList and is not stored on the
                // book.
                String priceTag = jsonObject.optString("price");
                // Passing null for the list turns off price collection and leaves the parse
                // unchanged.
                if(booksHavingPricesList != null) {

                    //Collect ids of books with a valid price
                    if(priceTag != null && !priceTag.isEmpty() && !priceTag.equalsIgnoreCase("null")
                            && !priceTag.equalsIgnoreCase("0") && !priceTag.equalsIgnoreCase("0.0")){
                        // For example, "49" adds the id, while "", "null", "0" and "0.0" do not.
                        // The id is added before deduplication, so a book repeated in the response
                        // is added once per occurrence.
                        booksHavingPricesList.add(book.getID());
                    }
                }

                applyBookMetadata(book);

                if(jsonObject.has("bookType")){
                    book.setBookType(jsonObject.optString("bookType"));
                }

                //Add serverTime to jsonObject
                jsonObject.put("serverTime", bookListWrapper.optString("serverTime"));

                //Add tests taken to jsonObject
                if(bookListWrapper.has("testsTaken")) {
                    jsonObject.put("testsTaken", bookListWrapper.optJSONArray("testsTaken"));
                } else {
                    jsonObject.put("testsTaken", new JSONArray());
                }

                book.setshowInLibrary(jsonObject.optString("showInLibrary"));

                //store json string of each book
                book.setISBN(jsonObject.toString());

                if (!bookArrList.contains(book)) {
                    bookArrList.add(book);
                }

            } catch (JSONException e) {
                // Here failures go to printStackTrace rather than Log, and the failed book is
                // skipped.
                e.printStackTrace();
            }
        }

        //Clean bookCache
        bookCache = null;

        return bookArrList;
    }

    /**
     * Must be called before a book-list parse for metadata to apply, since each list parse clears
     * the cache at its end.
     */
    public static void setBookCache(JSONArray bookCache) {
        BookResponseParser.bookCache = bookCache;
    }

    /**
     * Each parsed chapter goes both into the returned list and onto the book through addChapter.
     * The book and the wrapper must not be null.
     */
    public static final List<WonderBookChapter> parseChapterList(WonderBook book, JSONObject chapterIndexWrapper){

        List<WonderBookChapter> chapterList = new ArrayList<WonderBookChapter>(0);
        final JSONArray chapterIndex = getJSONArraySafe(chapterIndexWrapper, "chapters");

        // A missing or non-array "chapters" value returns null, not an empty list.
        if(chapterIndex == null)
            return null;

        for (int i = 0; i < chapterIndex.length(); i++) {
            try {
                JSONObject resObj = chapterIndex.getJSONObject(i);

                if(loggingEnabled) {
                    Log.e(TAG, "ChapterList: " + resObj.toString());
                }

                String chapterId = resObj.optString("chapterId");
                String chapterName = resObj.optString("name");
                // The chapter is tied to the book through the book's id.
                WonderBookChapter chapter = new WonderBookChapter(book.getID(), chapterId, chapterName);
                chapterList.add(chapter);
                book.addChapter(chapter);
            } catch (JSONException e) {
                Log.e(TAG, "processChapterListResponse" + e);
            }
        }

        return chapterList;
    }


    /**
     * Routes each entry of "results" by its resType: "Notes" goes to parseNotes, the two reference
     * types go to parseWebLink, and the four question types go to parseQuiz. A missing "results"
     * array returns without doing anything.
     */
    public static final void parseChapterDetails(WonderBook book, WonderBookChapter chapter, JSONObject chapterDetailsWrapper){

        List<WonderBookChapter> chapterList = new ArrayList<WonderBookChapter>(0);
        final JSONArray chapterDetails = getJSONArraySafe(chapterDetailsWrapper, "results");

        if(chapterDetails == null)
            return;

        for (int i = 0; i < chapterDetails.length(); i++) {
            try {
                JSONObject resObj = chapterDetails.getJSONObject(i);

                if(loggingEnabled) {
                    Log.e(TAG, "ChapterDetails: " + resObj.toString());
                }

                String quaryType = resObj.optString("resType");

                // optString gives "" when resType is missing, so the switch never sees null.
                switch (quaryType) {
                    case "Notes":
                        parseNotes(book, chapter, resObj);
                        break;
                    case "Reference Web Links":
                        parseWebLink(book, chapter, resObj);
                        break;
                    case "Reference Videos":
                        parseWebLink(book, chapter, resObj);
                        break;
                    case "QA":
                        parseQuiz(book, chapter, resObj);
                        break;
                    case "Multiple Choice Questions":
                        parseQuiz(book, chapter, resObj);
                        break;
                    case "Match the answers":
                        parseQuiz(book, chapter, resObj);
                        break;
                    case "Fill in the blanks":
                        parseQuiz(book, chapter, resObj);
                        break;
                    // Unknown resource types are ignored without logging.
                    default:
                        break;

                }
            } catch (JSONException e) {
                Log.e("Error", "" + e.getMessage());
            }
        }
    }

    /**
     * Fills an existing quiz with its passage, description and challenges. It returns true if the
     * passage is flagged valid or if at least one challenge was added, and false when "results" is
     * missing, in which case the quiz is left untouched.
     */
    public static Boolean parseQuizDetails(WonderQuiz quiz, JSONObject quizDetails){

        final JSONArray quizArr = getJSONArraySafe(quizDetails, "results");
        String passageText;
        Integer isPassageValid;
        Boolean toReturn = false;


        if(quizArr == null)
            return false;

        // Any casing of "true", such as "TRUE", gives 1; a missing key or any other value gives 0.
        isPassageValid = quizDetails.optString("isPassage", "false").equalsIgnoreCase("true") ? 1:0;
        passageText = quizDetails.optString("passage", "");

        quiz.setPassageText(passageText);
        quiz.setDescriptionText(WsUtils.formatText(quizDetails.optString("description")));
        quiz.setPassageValid(isPassageValid);

        // The whole details JSON is kept on the quiz alongside the parsed fields.
        quiz.setQuizJsonString(quizDetails.toString());

        if (isPassageValid > 0) {
            toReturn = true;
        }

        // Caps how many indexed op, ans and fileoption keys each question reads.
        Integer MAX_CHOICES = WonderQuiz.QUIZ_MCQ_MAX_CHOICES;

        for(int i=0; i<quizArr.length(); i++){
            try {

                JSONObject val = quizArr.getJSONObject(i);
                // The quiz type was set earlier from resType in parseQuiz, so these cases match
                // the quiz types handled in parseChapterDetails.
                String quizType = quiz.getQuizType();
                String chlngId = val.optString("id");
                String chlngPs = val.optString("ps");
                // Six slots, each reset to "" below so unused slots hold empty strings rather than
                // null. Fill in the blanks swaps in an array of its own size.
                String[] options = new String[6];
                String file;
                String chlngDirections = WsUtils.formatText(val.optString("directions"));
                String chlngSection = WsUtils.formatText(val.optString("section"));
                String chlngAnsDescription = val.optString("answerDescription");
                String[] fileOptions;

                // Falls back to the lowercase key "filename" when "fileName" is missing or empty.
                file = val.optString("fileName");
                if(file.isEmpty()){
                    file = val.optString("filename");
                }

                try {
                    // A malformed percent escape throws IllegalArgumentException and leaves file
                    // as the raw value. A successful decode also turns "+" into a space.
                    file = URLDecoder.decode(file, "UTF-8");
                } catch (UnsupportedEncodingException exception) {
                    Log.e("URLENCODINGERROR", exception.getMessage());
                } catch (IllegalArgumentException exception) {
                    Log.e("IllegalArgument", exception.getMessage());
                }

                //clean up options
                for(int k=0; k< options.length; k++){
                    options[k] = "";
                }

                List<String> choicesList = null;
                // Stays -1 unless a QA or multiple-choice question has an answer flagged "Yes"; it
                // is passed to the challenge as the answer index.
                int ansIndex = -1;

                switch (quizType) {
                    case "QA":
                        String[] ops = WsUtils.getIndexedValues(val, "op", MAX_CHOICES);
                        choicesList = new ArrayList<String>(Arrays.asList(ops)) ;
                        String[] fileOpt = WsUtils.getIndexedValues(val, "fileoption", MAX_CHOICES);

                        //break right after finding the first ans = yes
                        int recIndex = -1;
                        // matches() needs the whole value to equal "Yes", case-sensitive. With
                        // ans1 "No" and ans2 "Yes", recIndex becomes 1, a zero-based index.
                        for(int k =0; k< MAX_CHOICES; k++){
                            if(val.optString("ans"+(k+1)).matches("Yes")){
                                recIndex = k;
                                break;
                            }
                        }

                        ansIndex = recIndex;
                        fileOptions = fileOpt;

                        if (ansIndex != -1){
                            // Whether the first choice is non-empty decides whether the correct
                            // choice text goes into options[0]. A non-empty first file option then
                            // replaces it with the file option at the answer index.
                            if(!choicesList.get(0).matches("") && !choicesList.get(0).matches("null"))
                                options[0] = choicesList.get(ansIndex);
                            if(!fileOptions[0].matches("") && !fileOptions[0].matches("null"))
                                options[0] = fileOptions[ansIndex];
                        }

                        break;
                    case "Match the answers":
                        String ansVal = "";
                        choicesList = new ArrayList<String>(0);
                        ansVal = val.optString("ans"+String.valueOf(1));
                        ansVal = WsUtils.formatText(ansVal);
                        // Only ans1, after formatting, is kept as the expected answer; choices
                        // stay empty and ansIndex stays -1.
                        options[0] = ansVal;
                        fileOptions = WsUtils.getIndexedValues(val, "fileoption", MAX_CHOICES);
                        break;
                    case "Multiple Choice Questions":
                        ops = WsUtils.getIndexedValues(val, "op", MAX_CHOICES);
                        choicesList = new ArrayList<String>(Arrays.asList(ops)) ;
                        fileOpt = WsUtils.getIndexedValues(val, "fileoption", MAX_CHOICES);

                        recIndex = -1;
                        for(int k =0; k< MAX_CHOICES; k++){
                            if(val.optString("ans"+(k+1)).matches("Yes")){
                                recIndex = k;
                                break;
                            }
                        }

                        ansIndex = recIndex;
                        fileOptions = fileOpt;

                        // Uses the same answer selection as the QA case above.
                        if (ansIndex != -1){
                            if(!choicesList.get(0).matches("") && !choicesList.get(0).matches("null"))
                                options[0] = choicesList.get(ansIndex);
                            if(!fileOptions[0].matches("") && !fileOptions[0].matches("null"))
                                options[0] = fileOptions[ansIndex];
                        }

                        break;
                    case "Fill in the blanks":

                        // Counting first lets options be sized exactly to the answers whose value
                        // is not the literal "null".
                        String[] ansArr = WsUtils.getIndexedValues(val, "ans", MAX_CHOICES);
                        int ct = 0;
                        for(int k=0; k< ansArr.length; k++){
                            if(!ansArr[k].matches("null")){
                                ct++;
                            }
                        }
                        // For example, answers "cat", "null", "dog", "null" give options ["cat",
                        // "dog"], with the order kept.
                        options = new String[ct];
                        int ind = 0;
                        for(int k=0; k< ansArr.length; k++){
                            if(!ansArr[k].matches("null")){
                                options[ind] = ansArr[k];
                                ind++;
                            }
                        }
                        fileOptions = new String[0];


                        break;

                    default:
                        // Any other quiz type gets a challenge with six empty options, no choices
                        // and no file options.
                        fileOptions = new String[0];
                        break;
                }
                String[] choicesArr = new String[0];
                if(choicesList != null)
                    choicesArr = choicesList.toArray(new String[choicesList.size()]);
                // choicesArr is empty for types that never build a choice list.
                Challenge challenge = new Challenge(chlngId, chlngPs, options,
                        choicesArr);

                challenge.setQuizId(quiz.getID());
                challenge.setFileName(file);
                challenge.setDirections(chlngDirections);
                challenge.setSection(chlngSection);
                challenge.setAnswerDescription(chlngAnsDescription);
                challenge.setFileOptions(fileOptions);
                challenge.setAnswerIndex(ansIndex);

                quiz.addChallenge(challenge);

                // Set once per successfully built challenge, so any single question makes the
                // method return true.
                toReturn = true;

            }catch (JSONException e) {
                // A question that fails to parse is logged and skipped; the ones already added
                // stay on the quiz.
                Log.e(TAG, "processQuizDetails" + e);
            }
        }

        return toReturn;
    }

    /**
     * Creates a quiz header from a chapter resource and adds it to the chapter. Its questions are
     * filled in later by parseQuizDetails.
     */
    private static void parseQuiz(WonderBook book, WonderBookChapter chapter, JSONObject resObj) {

        if(loggingEnabled) {
            Log.e(TAG, "Quiz: " + resObj.toString());
        }
        String quizId,quizName,chapId,quizType,quizDate, quizModeStr, quizDescription;
        // These "~"-to-"," versions are fallbacks. The decode below replaces them from the raw
        // values and only leaves them in place when decoding throws. If only the description fails
        // to decode, the name is decoded and the description keeps its replaced form.
        quizName = resObj.optString("resName").replaceAll("~", ",");
        quizDescription = resObj.optString("chapterDesc").replaceAll("~", ",");
        try {
            quizName = URLDecoder.decode(resObj.optString("resName"), "UTF-8");
            quizDescription = URLDecoder.decode(resObj.optString("chapterDesc"), "UTF-8");
        } catch (UnsupportedEncodingException exception) {
            Log.e("URLENCODINGERROR", exception.getMessage());
        } catch (IllegalArgumentException exception) {

            Log.e("IllegalArgument", exception.getMessage());
        }

        quizId = resObj.optString("id");
        chapId = resObj.optString("topicId");
        quizType = resObj.optString("resType");
        // Each "#" becomes ":", so "12#05" is stored as "12:05".
        quizDate = resObj.optString("dateCreated").replaceAll("#", ":");
        quizModeStr = resObj.optString("quizMode");

        WonderQuiz quiz = new WonderQuiz(quizId, quizType);

        quiz.setChapId(chapId);
        quiz.setChapterName(resObj.optString("topicName"));
        quiz.setBookId(book.getID());
        quiz.setDateCreated(quizDate);
        quiz.setQuizMode(quizModeStr);
        quiz.setQuizName(quizName);

        // Each quiz overwrites the chapter description, so the last quiz in the results decides
        // it.
        chapter.setChapterDesc(quizDescription);
        chapter.addQuiz(quiz);
    }

    /**
     * Builds a web reference from a link or video resource and adds it to the chapter.
     */
    private static void parseWebLink(WonderBook book, WonderBookChapter chapter, JSONObject resObj) {

        if(loggingEnabled) {
            Log.d(TAG, "WebLink: " + resObj.toString());
        }
        String weblinkId, chapId, weblinkAddress, weblinkName, weblinkType, weblinkDate, weblinkMode, fType, isPdf, notesfType, notesEBook, sharing;
        WonderWebReference webLink = null;
        weblinkId = resObj.optString("id");
        chapId = resObj.optString("topicId");
        // This replaced form survives only if the URL decode below throws; otherwise it is
        // overwritten by the decoded raw "resLink".
        weblinkAddress = resObj.optString("resLink").replaceAll("#", ":").replaceAll("~", ",");
        weblinkName = resObj.optString("resName").replaceAll("~", ",");;
        try {
            weblinkAddress = URLDecoder.decode(resObj.optString("resLink"), "UTF-8");
            weblinkName = URLDecoder.decode(resObj.optString("resName"), "UTF-8");
        } catch (UnsupportedEncodingException exception) {
            Log.e("URLENCODINGERROR", exception.getMessage());
        } catch (IllegalArgumentException exception) {
            Log.e("IllegalArgument", exception.getMessage());
        }
        weblinkType = resObj.optString("resType");
        weblinkDate = resObj.optString("dateCreated").replaceAll("#", ":");
        weblinkMode = resObj.optString("quizMode");
        fType = resObj.optString("quizMode");
        isPdf = resObj.optString("quizMode");
        notesfType = resObj.optString("quizMode");
        notesEBook = resObj.optString("quizMode");
        sharing = resObj.optString("quizMode");

        webLink = new WonderWebReference(weblinkId, chapId, weblinkType, weblinkAddress, weblinkName);

        webLink.setChapterName(resObj.optString("topicName"));
        webLink.setDateCreated(weblinkDate);
        // The mode comes from the resource's "quizMode" key.
        webLink.setMode(weblinkMode);
        chapter.addWebRefLink(webLink);
    }

    /**
     * Builds a notes resource and files it in the chapter's regular or shareable notes. Because
     * the whole body sits inside a catch of Exception, any failure drops this one note and the
     * chapter keeps its other resources.
     */
    private static void parseNotes(WonderBook book, WonderBookChapter chapter, JSONObject resObj) {

        try {

            if(loggingEnabled) {
                Log.e(TAG, "Notes: " + resObj.toString());
            }
            String notesId, chapId, notesAddress, notesName, notesType, notesDate, notesMode, videoPlayer = "", sharing, notesDescription;
            String creatorName = "";
            boolean isEBook;
            WonderNotes notes = null;

            // These are fallbacks, used only if decoding below throws. Each decode is tried in
            // turn, so values decoded before a failure are kept.
            notesAddress = resObj.optString("resLink").replaceAll("#", ":");
            notesName = resObj.optString("resName").replaceAll("~", ",");
            notesDescription = resObj.optString("chapterDesc");

            try {
                notesAddress = URLDecoder.decode(resObj.optString("resLink"), "UTF-8");
                notesName = URLDecoder.decode(resObj.optString("resName"), "UTF-8");
                notesDescription = URLDecoder.decode(resObj.optString("chapterDesc"), "UTF-8");
            } catch (UnsupportedEncodingException exception) {
                Log.e("URLENCODINGERROR", exception.getMessage());
            } catch (IllegalArgumentException exception) {

                Log.e("IllegalArgument", exception.getMessage());
            }

            notesId = resObj.optString("id");
            chapId = resObj.optString("topicId");
            notesType = resObj.optString("resType");
            notesDate = resObj.optString("dateCreated").replaceAll("#", ":");
            notesMode = resObj.optString("quizMode");
            sharing = resObj.optString("sharing");
            creatorName = resObj.optString("creatorname");
            isEBook = resObj.optBoolean("eBook", false);
            videoPlayer = resObj.optString("videoPlayer");

            notes = new WonderNotes(notesId, chapId, notesType, notesAddress, notesName, notesDescription);

            // The "#"-to-":" date string is then passed through WsUtils.formatDate before it is
            // stored.
            notes.setDateCreated(WsUtils.formatDate(notesDate));
            notes.setDescription(notesDescription);

            notes.setFileType(resObj.optString("fileType"));
            notes.setMode(notesMode);
            notes.setAuthor(creatorName);
            notes.setNotesType(isEBook);
            notes.setChapterName(resObj.optString("topicName"));
            notes.setVideoPlayer(videoPlayer);
            // Set to a fixed marker first and then replaced with "not pdf" when the address
            // contains neither ".pdf" nor ".PDF", so only PDF addresses keep the first value.
            notes.setEncodedString("encodedString data");

            if (!notesAddress.contains(".pdf") && !notesAddress.contains(".PDF")) {
                notes.setEncodedString("not pdf");
            }
            // A missing, empty or "null" sharing value puts the note in the regular notes list;
            // any other value marks it shareable and puts it in the shareable list.
            if (sharing == null || sharing.isEmpty() || sharing.equalsIgnoreCase("null")) {
                notes.setSharing(false);

                //Add to final list
                chapter.addNotes(notes);
            } else {
                notes.setSharing(true);

                //Add to final list
                chapter.addShareableNotes(notes);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
