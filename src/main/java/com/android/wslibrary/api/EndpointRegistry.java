/*
 * Maps integer endpoint IDs to ApiEndpoint objects, each built from an ID, a URL and arrays of
 * required and optional query keys, and turns an ID plus caller values into a GET URL string.
 * Every URL string is concatenated once, at class initialization, from host fields copied out of
 * Mellevo. getInstance then builds the single registry lazily under a lock, and initEndpoints
 * fills its map before that instance is published. buildEndpointUrl and buildUrlWithParams both
 * look the ID up in that map; the first appends a siteId taken from Mellevo's user token, and the
 * second, when given a map, adds that siteId to it and appends every entry with URL-encoded
 * values.
 */
package com.android.wslibrary.api;

import android.util.Log;

import com.android.wslibrary.Mellevo;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * @brief Singleton class managing the collection of ApiEndpoints for an APK session.
 *
 * The EndpointRegistry class provides a thread-safe Singleton instance container for the
 * ApiEndpoint objects used to access the server API via their corresponding endpoint IDs.
 *
 * In addition to endpoint access methods, the EndpointRegistry also provides methods
 * for building URL strings for each endpoint based on the parameters
 * -- including HashMaps of key/value pairs -- passed into those methods.
 */
public final class EndpointRegistry {

    /**
     * Written only inside the synchronized block in getInstance. It is volatile so that the
     * unlocked first null check in getInstance sees either null or the fully built registry, never
     * a half-constructed object.
     */
    private static volatile EndpointRegistry instance = null;
    /**
     * Assigned once by initEndpoints, before the registry is published, and only read afterwards
     * by the two URL builders. Keys are boxed Integers and HashMap compares them with equals, so
     * an int literal such as 40 autoboxes and finds the same entry as loginId.
     */
    private volatile HashMap<Integer, ApiEndpoint> endpointsById;
    /**
     * Filled by initEndpoints with a single pair, mode mapped to chapter. Like the endpoint map,
     * it is set before the instance becomes visible to other threads.
     */
    private HashMap<String, String> defaultParams;
    /**
     * Monitor for the second, locked null check in getInstance. It is static, so every caller
     * contends on the same object even before any registry instance exists.
     */
    private static Object instanceLock = new Object();
    /**
     * These eight host values are copied from Mellevo once, when this class is initialized, and
     * every URL constant below is concatenated from them at that same moment. Assigning a new
     * value to a hostUrl field later changes none of the URLs already built, so Mellevo's fields
     * must hold their final values before this class is first touched.
     */
    public static String hostUrlA = Mellevo.urlBase;
    public static String hostUrlB = Mellevo.urlLogin;
    public static String hostUrlC = Mellevo.urlRegister;
    public static String hostUrlD = Mellevo.urlBooks;
    public static String hostUrlE = Mellevo.urlQuiz;
    public static String hostUrlF = Mellevo.urlSync;
    public static String hostUrlG = Mellevo.urlUpload;
    public static String hostUrlH = Mellevo.defaultUrl;

    public final static Integer endpointIdBase = 36;
    /**
     * Endpoint IDs are plain map keys: each is passed to ApiEndpoint and used as its key in
     * endpointsById, and callers pass the same constant to either builder. They are boxed Integer
     * objects, so compare them with equals. == is only guaranteed to match for values from -128 to
     * 127, and IDs from 128 to 144 fall outside that range.
     */
    public final static Integer booksListId = 37;
    public final static Integer bookDetailsId = 38;
    public final static Integer funlearnChapterDetailsId = 39;
    public final static Integer loginId = 40;
    public final static Integer booksForUserId = 41;
    public final static Integer chapterDetailsId = 42;
    public final static Integer chaptersListId = 43;
    public final static Integer testQuizTypesId = 44;
    public final static Integer testDifficultyLevelsId = 45;
    public final static Integer testNumberOfQuestionsId = 46;
    public final static Integer testChaptersId = 47;
    public final static Integer userBooksId = 48;
    public final static Integer quizQuestionAnswersId = 49;
    public final static Integer downloadUpdatedFileId = 50;
    public final static Integer getMp3Id = 51;
    public final static Integer addUserId = 52;
    public final static Integer forgottenPasswordId = 53;
    public final static Integer checkUserNameExistsId = 54;
    public final static Integer endpointId55 = 55;
    public final static Integer bookCategoriesId = 56;
    public final static Integer quizScoreAnalyticsId = 57;
    /**
     * endpointId143 holds the same value, 143, as instituteForUserId below. Both names therefore
     * reach the one map entry that initEndpoints registers for instituteForUserId.
     */
    public final static Integer endpointId143 = 143;
    /**
     * Declaration order is not numeric order: values resume at 58 here after 143 above. Nothing in
     * the map or the builders depends on that order.
     */
    public final static Integer appPurchaseId = 58;
    public final static Integer bookPurchasedId = 59;
    public final static Integer wonderBookCdValidateId = 60;
    public final static Integer funlearnQuizAnswersId = 62;
    public final static Integer userDetailsId = 63;
    public final static Integer updatePasswordId = 64;
    public final static Integer updateProfileId = 65;
    public final static Integer purchasedChaptersId = 66;
    public final static Integer addFreeBookId = 67;
    public final static Integer userOrdersId = 68;
    public final static Integer annotateSearchId = 69;
    public final static Integer annotateSaveId = 70;
    public final static Integer annotateUpdateId = 71;
    public final static Integer annotateDestroyId = 72;
    public final static Integer discoverSearchListId = 73;
    public final static Integer discoverSearchId = 74;
    public final static Integer searchId = 75;
    public final static Integer addLinkId = 76;
    public final static Integer wonderChaptersListId = 77;
    public final static Integer flashCardsId = 78;
    public final static Integer funlearnFlashCardsId = 79;
    public final static Integer addKeyValuesId = 80;
    public final static Integer flashCardsMcqId = 81;
    public final static Integer keyValueRecorderId = 82;
    public final static Integer userAnalyticsId = 83;
    public final static Integer assignmentsId = 84;
    public final static Integer sharedQuizAnswersId = 85;
    public final static Integer popularBooksId = 86;
    public final static Integer updateChapterAccessId = 87;
    public final static Integer lastReadBooksId = 88;
    public final static Integer latestBooksListId = 89;
    public final static Integer updateUserViewId = 90;
    public final static Integer updateViewId = 91;
    public final static Integer testSeriesId = 92;
    public final static Integer mobileLogoutId = 93;
    public final static Integer simultaneousUsersId = 94;
    public final static Integer generateOtpId = 95;
    public final static Integer checkOtpId = 96;
    public final static Integer endpointId97 = 97;
    public final static Integer rankDetailsId = 98;
    public final static Integer rankDetailsApiId = 99;
    public final static Integer testSeriesDtlId = 100;
    public final static Integer addQuizIssueId = 101;
    public final static Integer latestTestSeriesId = 102;
    public final static Integer removeBookFromLibraryId = 103;
    public final static Integer removeResourceId = 104;
    public final static Integer latestAppVersionId = 105;
    public final static Integer allChaptersMetaInfoId = 106;
    public final static Integer allChaptersMetaInfoAltId = 107;
    public final static Integer insertDeviceLogId = 108;
    public final static Integer insertDeviceApiId = 109;
    public final static Integer loggedOutFromDeviceId = 110;
    public final static Integer singleBookDetailId = 111;
    public final static Integer siteMstId = 112;
    public final static Integer bookAndChapterIdId = 113;
    public final static Integer bookIdId = 114;
    public final static Integer generateUmOtpId = 115;
    public final static Integer checkUmOtpId = 116;
    public final static Integer updateMigratePasswordId = 117;
    public final static Integer addQuestionId = 118;
    public final static Integer removeQuestionId = 119;
    public final static Integer addLiveVideoUserId = 120;
    public final static Integer removeLiveVideoUserId = 121;
    public final static Integer blockUserCommentsId = 122;
    public final static Integer unblockUserCommentsId = 123;
    public final static Integer getAllUserCommentsId = 124;
    public final static Integer latestNotificationsId = 125;
    public final static Integer userExistsCheckId = 126;
    public final static Integer mainAndFeaturedCategoriesId = 127;
    public final static Integer userPreferencesId = 128;
    public final static Integer updateUserPreferenceId = 129;
    public final static Integer newBooksListId = 130;
    public final static Integer deepLinkId = 131;
    public final static Integer userResourcesId = 132;
    public final static Integer collectChapterDetailsApiId = 133;
    public final static Integer collectChapterDetailsId = 134;
    public final static Integer introVideosId = 135;
    public final static Integer callOtpId = 136;
    public final static Integer liveVideosId = 137;
    public final static Integer encodedPdfId = 138;
    public final static Integer bookCdValidateId = 139;
    public final static Integer bannerDetailsId = 140;
    public final static Integer independentResourceId = 141;
    public final static Integer youtubeLatestVideosId = 142;
    public final static Integer instituteForUserId = 143;
    public final static Integer chatMessagesId = 144;

    /**
     * The host an endpoint reaches is fixed by the hostUrl field its constant starts with, not by
     * its ID or its position in this list. These four start with hostUrlH, while the groups below
     * mix hosts from one line to the next.
     */
    private final static String bannerDetailsUrl = hostUrlH + "api/getBannerdetails";
    private final static String bookCdValidateUrl = hostUrlH + "api/bookCdValidate";
    private final static String chatMessagesUrl = hostUrlH + "api/getChatMessages";
    private final static String addQuestionUrl = hostUrlH + "api/addQuestion";

    /**
     * This one starts with hostUrlC, unlike the hostUrlH entries around it.
     */
    private final static String liveVideosUrl = hostUrlC + "wonderpublish/getLiveVideos";
    private final static String removeQuestionUrl = hostUrlH + "api/removeQuestion";
    private final static String addLiveVideoUserUrl = hostUrlH + "api/addLiveVideoUser";
    private final static String removeLiveVideoUserUrl = hostUrlH + "api/removeLiveVideoUser";
    private final static String blockUserCommentsUrl = hostUrlH + "api/blockUserComments";
    private final static String unblockUserCommentsUrl = hostUrlH + "api/unblockUserComments";
    private final static String getAllUserCommentsUrl = hostUrlH + "api/getAllUserComments";
    /**
     * These four start with hostUrlD, the same host used further down for the creation/ and
     * security/ paths.
     */
    private final static String updateMigrateUserPasswordUrl = hostUrlD + "api/updateMigrateUserPassword";
    private final static String generateUmOtpUrl = hostUrlD + "api/generateUmOTP";
    private final static String checkUmOtpUrl = hostUrlD + "api/checkUmOTP";
    private final static String siteMstUrl = hostUrlD + "admin/getSiteMst";
    /**
     * Both paths sit on hostUrlC under wonderpublish/ and are registered under bookAndChapterIdId
     * and bookIdId respectively.
     */
    private final static String bookAndChapterIdUrl = hostUrlC + "wonderpublish/getBookAndChapterId";
    private final static String bookIdUrl = hostUrlC + "wonderpublish/getBookId";
    private final static String deepLinkUrl = hostUrlC + "log/getDetailsForDeepLink";
    private final static String singleBookDetailUrl = hostUrlC + "wonderpublish/getSingleBookDetail";
    /**
     * deepLinkAltUrl spells out the same string as deepLinkUrl. initEndpoints registers deepLinkId
     * first with this one and then again with deepLinkUrl. The map ends up holding the second
     * endpoint, and since the URL text is identical, the URL it builds is the same.
     */
    private final static String deepLinkAltUrl = hostUrlC + "log/getDetailsForDeepLink";
    private final static String allChaptersMetaInfoUrl = hostUrlG + "metainfo/getAllChaptersMetaInfo";
    /**
     * This is the same host and path as allChaptersMetaInfoUrl. The two are registered under
     * different IDs, allChaptersMetaInfoId and allChaptersMetaInfoAltId, so both IDs build the
     * same URL.
     */
    private final static String allChaptersMetaInfoAltUrl = hostUrlG + "metainfo/getAllChaptersMetaInfo";
    private final static String funlearnCollectChapterDetailsUrl = hostUrlC + "funlearn/collectChapterDetails";
    private final static String collectChapterDetailsUrl = hostUrlC + "api/collectChapterDetails";
    private final static String userResourcesUrl = hostUrlC + "api/getUserResources";
    private final static String insertDeviceLogUrl = hostUrlD + "log/insertDeviceId";
    private final static String insertDeviceApiUrl = hostUrlE + "api/insertDeviceId";
    private final static String loggedOutFromDeviceUrl = hostUrlE + "log/loggedOutFromDevice";
    private final static String latestAppVersionUrl = hostUrlD + "log/getLatestAppVersion";
    private final static String removeBookFromLibraryUrl = hostUrlD + "api/removeBookFromLibrary";
    private final static String removeResourceUrl = hostUrlC + "api/removeResource";
    /**
     * latestTestSeriesFirstUrl and latestTestSeriesSecondUrl below hold identical text;
     * initEndpoints registers latestTestSeriesId with the second one.
     */
    private final static String latestTestSeriesFirstUrl = hostUrlB + "wonderpublish/getLatestTestSeries";
    private final static String rankDetailsUrl = hostUrlC + "wonderpublish/getRankDetails";
    /**
     * This shares its last path segment with rankDetailsUrl but sits on hostUrlF under api/. It is
     * registered as rankDetailsApiId, while rankDetailsId uses the hostUrlC wonderpublish/ path.
     */
    private final static String rankDetailsApiUrl = hostUrlF + "api/getRankDetails";
    private final static String testSeriesDtlUrl = hostUrlC + "api/getTestSeriesDtl";

    private final static String latestTestSeriesSecondUrl = hostUrlB + "wonderpublish/getLatestTestSeries";
    private final static String addQuizIssueUrl = hostUrlF + "api/addQuizIssue";
    private final static String userExistsCheckUrl = hostUrlD + "creation/userExistsCheck";
    private final static String mainAndFeaturedCategoriesUrl = hostUrlB + "log/getMainAndFeaturedCategories";
    private final static String userPreferencesUrl = hostUrlD + "api/getUserPreferences";
    private final static String updateUserPreferenceUrl = hostUrlD + "api/updateUserPreference";
    private final static String newBooksListUrl = hostUrlB + "wonderpublish/getNewBooksList";
    private final static String independentResourceUrl = hostUrlA + "wonderpublish/getindependentResourcDetails";
    private final static String youtubeLatestVideosUrl = hostUrlA + "youtube/getLatestVideosForChannel";

    /**
     * The security/ and OTP paths use hostUrlD. callOtpUrl sits under creation/, while generate
     * and check OTP sit under api/. latestNotificationsUrl is the one entry in this group on
     * hostUrlE.
     */
    private final static String mobileLogoutUrl = hostUrlD + "security/mobileLogout";
    private final static String simultaneousUsersUrl = hostUrlD + "security/checkNumberOfSimultaneousUsers";
    private final static String generateOtpUrl = hostUrlD + "api/generateOTP";
    private final static String callOtpUrl = hostUrlD + "creation/callOTP";
    private final static String checkOtpUrl = hostUrlD + "api/checkOTP";
    private final static String latestNotificationsUrl = hostUrlE + "api/getLatestNotifications";


    /**
     * These prefixes end in '?id=' or '?resId=', so the query string is already open. A caller
     * appends the id value directly, and any further pair must start with '&'. Nothing in this
     * class encodes a value appended this way. Being public static and not final, these fields can
     * be reassigned at run time, unlike the final constants.
     */
    public static String downloadUpdatedFilePrefix = hostUrlC + "api/downloadUpdatedFile?id=";
    /**
     * htmlsPath, htmlsFilePath and the two funlearn paths below carry no host, so a caller must
     * put a host in front of one before it forms a full URL.
     */
    public static String htmlsPath = "api/getHtmls?resId=";
    public static String htmlsFilePath = "api/getHtmlsFile?resId=";
    public static String readZippedFilePrefix = hostUrlC + "api/downloadReadZippedFile?resId=";
    public static String downloadPrefix = hostUrlC + "api/download?id=";

    public static String funlearnHtmlsPath = "funlearn/getHtmls?resId=";
    public static String funlearnHtmlsFilePath = "funlearn/getHtmlsFile?resId=";
    public static String funlearnDownloadPrefix = hostUrlC + "funlearn/download?id=";
    public static String funlearnReadZippedFilePrefix = hostUrlC + "funlearn/downloadReadZippedFile?resId=";
    /**
     * From here on most URL constants are public, so other classes can read them directly without
     * going through the registry. latestBooksListUrl and testSeriesUrl in this block stay private.
     */
    public final static String addKeyValuesUrl = hostUrlC + "api/addKeyValues";
    public final static String updateUserViewUrl = hostUrlF + "api/updateUserView";
    public final static String updateViewUrl = hostUrlF + "log/updateView";
    public final static String instituteForUserUrl = hostUrlA + "ebouquet/getInstituteforUser";
    /**
     * This wonderpublish/ path is the URL registered for wonderChaptersListId. chaptersListId is
     * registered with chaptersListApiUrl, the api/ path, so these field names and IDs do not pair
     * up by name.
     */
    public final static String chaptersListUrl = hostUrlC + "wonderpublish/getChaptersList";
    public final static String popularBooksUrl = hostUrlB + "wonderpublish/getPopularBooksList";
    public final static String updateChapterAccessUrl = hostUrlF + "api/updateChapterAccess";
    public final static String lastReadBooksUrl = hostUrlF + "api/getLastReadBooks";
    private final static String latestBooksListUrl = hostUrlB + "wonderpublish/getLatestBooksList";
    private final static String testSeriesUrl = hostUrlC + "api/getTestSeries";
    public final static String addUserUrl = hostUrlD + "creation/addUser";
    public final static String forgottenPasswordUrl = hostUrlD + "creation/forgottenPassword";
    public final static String checkUserNameExistsUrl = hostUrlD + "creation/checkUserNameExists";
    public final static String booksListUrl = hostUrlB + "wonderpublish/getBooksList";
    public final static String bookDetailsUrl = hostUrlB + "wonderpublish/getBookDetails";
    public final static String funlearnChapterDetailsUrl = hostUrlC + "funlearn/chapterDetails";
    public final static String flashCardsUrl = hostUrlC + "api/getFlashCards";
    public final static String funlearnFlashCardsUrl = hostUrlC + "funlearn/getFlashCards";
    public final static String flashCardsMcqUrl = hostUrlC + "api/getFlashCardAsMCQQuestions";
    public final static String keyValueRecorderUrl = hostUrlC + "api/keyValueRecorder";
    public final static String userAnalyticsUrl = hostUrlC + "api/getUserAnalyticsForStudySets";
    public final static String loginUrl = hostUrlB + "log/login";
    public final static String booksForUserUrl = hostUrlD + "api/getBooksListForUser";
    public final static String chapterDetailsUrl = hostUrlC + "api/chapterDetails";
    public final static String chaptersListApiUrl = hostUrlC + "api/getChaptersList";
    public final static String purchasedChaptersUrl = hostUrlC + "api/getPurchasedChapters";
    public final static String testQuizTypesUrl = hostUrlC + "api/getTestQuizTypes";
    public final static String testDifficultyLevelsUrl = hostUrlC + "api/getTestDifficultyLevels";
    public final static String testNumberOfQuestionsUrl = hostUrlC + "api/getTestNumberOfQuestions";
    public final static String testChaptersUrl = hostUrlC + "api/getTestChapters";
    public final static String userBooksUrl = hostUrlD + "api/getUserBooks";
    public final static String quizQuestionAnswersUrl = hostUrlC + "api/quizQuestionAnswers";
    public final static String funlearnQuizQuestionAnswersUrl = hostUrlC + "funlearn/quizQuestionAnswers";
    public final static String downloadUpdatedFileUrl = hostUrlC + "api/downloadUpdatedFile";

    /**
     * Both profile image URLs carry the same path and query on different hosts, hostUrlB and
     * hostUrlD. Their query is already open, so any extra pair must be appended with '&', not '?'.
     */
    public final static String profileImageBooksUrl = hostUrlB + "funlearn/showProfileImage?type=books&imgType=passport";
    public final static String profileImageUsersUrl = hostUrlD + "funlearn/showProfileImage?type=books&imgType=passport";

    public final static String bookCategoriesUrl = hostUrlB + "wonderpublish/getBookCategories";
    public final static String appPurchaseUrl = hostUrlB + "api/appPurchase";
    public final static String bookPurchasedUrl = hostUrlD + "api/bookPurchased";
    public final static String quizScoreAnalyticsUrl = hostUrlF + "api/getQuizScoreAnalytics";
    public final static String addFreeBookUrl = hostUrlD + "api/addFreeBookToLibrary";
    public final static String addLinkUrl = hostUrlC + "api/addlink";
    public final static String assignmentsUrl = hostUrlD + "api/getAssignmentsForStudents";
    public final static String sharedQuizAnswersUrl = hostUrlC + "funlearn/getSharedQuizQuestionAnswers";
    public final static String introVideosUrl = hostUrlD + "log/getIntroVideos";

    public final static String annotateSearchUrl = hostUrlD + "api/annotateSearch";
    public final static String userDetailsUrl = hostUrlD + "api/userDetails";
    public final static String updatePasswordUrl = hostUrlD + "api/updateUserPassword";
    public final static String updateProfileUrl = hostUrlD + "api/updateUserProfile";
    public final static String userOrdersUrl = hostUrlD + "api/getUserOrdersList";
    public final static String annotateSaveUrl = hostUrlD + "api/annotateSave";
    public final static String annotateUpdateUrl = hostUrlD + "api/annotateUpdate";
    public final static String annotateDestroyUrl = hostUrlD + "api/annotateDestroy";
    public final static String discoverSearchListUrl = hostUrlB + "discover/searchList";
    public final static String discoverSearchUrl = hostUrlB + "discover/search";
    public final static String searchUrl = hostUrlB + "api/search";
    public final static String encodedPdfUrl = hostUrlB + "funlearn/getEncodedPdf";

    /**
     * @brief Private constructor for Singleton pattern
     *
     * Default (i.e. no-argument) constructor private in order to ensure only one instance of
     * this class is created throughout the APK's operation. To return the EndpointRegistry
     * instance, use the getInstance() method (the EndpointRegistry Singleton supports
     * thread-safe lazy instantiation)
     */
    private EndpointRegistry() {
    }

    /**
     * @brief Singleton instance getter
     *
     * Returns the single object of the EndpointRegistry, or creates a new instance if it does
     * not exist yet.
     *
     * @return       The EndpointRegistry object with all endpoints defined
     */
    public static EndpointRegistry getInstance() {
        // First check without the lock. Once the registry exists, every call returns through here
        // without synchronizing.
        if (instance == null) {
        // Threads that saw null queue on instanceLock, and only one at a time runs the body.
        synchronized (instanceLock) {
            // Second check, inside the lock. A thread that waited while another built the registry
            // finds it set and skips building a second one, so a successful initEndpoints run
            // happens only once.
            if (instance == null) {
                // instance is published only after initEndpoints has filled it, so a thread that
                // passes the outer check always sees a complete endpoint map.
                EndpointRegistry registry = new EndpointRegistry();
                // The Boolean result is ignored. If initEndpoints throws, the exception leaves the
                // synchronized block with instance still null, so a later call repeats the whole
                // build.
                initEndpoints(registry);
                instance = registry;
            }
        }
        }
        // Reads the volatile field again. No shown code writes it except the assignment above, so
        // once set it never goes back to null.
        return instance;
    }

    /**
     * @brief Endpoint table constructor
     *
     * Fills the ID-ApiEndpoint mappings and the default parameters of the EndpointRegistry
     * Singleton. Where an ID is registered twice, the later entry replaces the earlier one.
     *
     * @param registry    The registry to fill
     * @return            True on completion
     */
    private static Boolean initEndpoints(EndpointRegistry registry) {
        // With an initial capacity of 0, the map grows by rehashing as the entries below are
        // added. Capacity only affects speed, not which entries end up stored.
        registry.endpointsById = new HashMap<Integer, ApiEndpoint>(0);

        // Every block repeats one pattern: a required-key array, an optional-key array, an
        // ApiEndpoint built from the ID, the URL and both arrays, then a put under the same ID.
        // buildUrlWithParams later reads the arrays back through getRequiredKeys and
        // getOptionalKeys.
        String[] booksListRequired = { "siteId" };
        // booksList is the only endpoint with level, syllabus, grade, subject and categories as
        // optional keys. Because key matching is by exact string, callers must use these
        // spellings.
        String[] booksListOptional = { "level", "syllabus", "grade", "subject", "categories" };
        ApiEndpoint booksListEndpoint = new ApiEndpoint(booksListId, booksListUrl, booksListRequired, booksListOptional);
        registry.endpointsById.put(booksListId, booksListEndpoint);
        String[] bookDetailsRequired = { "siteId" };
        String[] bookDetailsOptional = {};
        ApiEndpoint bookDetailsEndpoint = new ApiEndpoint(bookDetailsId, bookDetailsUrl, bookDetailsRequired, bookDetailsOptional);
        registry.endpointsById.put(bookDetailsId, bookDetailsEndpoint);

        // funlearnChapterDetails and chapterDetails below both require mode. defaultParams, set at
        // the end of this method, holds mode mapped to chapter.
        String[] funlearnChapterDetailsRequired = { "bookId", "mode", "siteId" };
        String[] funlearnChapterDetailsOptional = {};
        ApiEndpoint funlearnChapterDetailsEndpoint = new ApiEndpoint(funlearnChapterDetailsId, funlearnChapterDetailsUrl, funlearnChapterDetailsRequired, funlearnChapterDetailsOptional);
        registry.endpointsById.put(funlearnChapterDetailsId, funlearnChapterDetailsEndpoint);

        // siteId is listed as required here and in most blocks. When a map is given,
        // buildUrlWithParams puts siteId into it itself, so callers do not supply it.
        String[] loginRequired = { "username", "password", "siteId" };
        String[] loginOptional = {};
        ApiEndpoint loginEndpoint = new ApiEndpoint(loginId, loginUrl, loginRequired, loginOptional);
        registry.endpointsById.put(loginId, loginEndpoint);
        // Both arrays are empty, so this endpoint declares no keys at all. buildUrlWithParams
        // still appends whatever the caller passes, plus siteId.
        String[] booksForUserRequired = {};
        String[] booksForUserOptional = {};
        ApiEndpoint booksForUserEndpoint = new ApiEndpoint(booksForUserId, booksForUserUrl, booksForUserRequired, booksForUserOptional);
        registry.endpointsById.put(booksForUserId, booksForUserEndpoint);

        String[] chapterDetailsRequired = { "mode", "topicId", "siteId" };
        String[] chapterDetailsOptional = {};
        ApiEndpoint chapterDetailsEndpoint = new ApiEndpoint(chapterDetailsId, chapterDetailsUrl, chapterDetailsRequired, chapterDetailsOptional);
        registry.endpointsById.put(chapterDetailsId, chapterDetailsEndpoint);

        // chaptersListId is paired with chaptersListApiUrl on the api/ path, not with
        // chaptersListUrl.
        String[] chaptersListRequired = { "bookId", "siteId" };
        String[] chaptersListOptional = {};
        ApiEndpoint chaptersListEndpoint = new ApiEndpoint(chaptersListId, chaptersListApiUrl, chaptersListRequired, chaptersListOptional);
        registry.endpointsById.put(chaptersListId, chaptersListEndpoint);

        // This entry goes to hostUrlH with bookId. The entry for wonderBookCdValidateId, further
        // down, is a bare wonderpublish/ path that requires bookCd instead.
        String[] bookCdValidateRequired = { "bookId", "siteId" };
        String[] bookCdValidateOptional = {};
        ApiEndpoint bookCdValidateEndpoint = new ApiEndpoint(bookCdValidateId, bookCdValidateUrl, bookCdValidateRequired, bookCdValidateOptional);
        registry.endpointsById.put(bookCdValidateId, bookCdValidateEndpoint);

        String[] purchasedChaptersRequired = { "bookId", "siteId" };
        String[] purchasedChaptersOptional = {};
        ApiEndpoint purchasedChaptersEndpoint = new ApiEndpoint(purchasedChaptersId, purchasedChaptersUrl, purchasedChaptersRequired, purchasedChaptersOptional);
        registry.endpointsById.put(purchasedChaptersId, purchasedChaptersEndpoint);

        // Many blocks from here on declare bookId and siteId as required with nothing optional.
        // Each block makes its own array literals, so editing one endpoint's keys does not affect
        // another.
        String[] chatMessagesRequired = { "bookId", "siteId" };
        String[] chatMessagesOptional = {};
        ApiEndpoint chatMessagesEndpoint = new ApiEndpoint(chatMessagesId, chatMessagesUrl, chatMessagesRequired, chatMessagesOptional);
        registry.endpointsById.put(chatMessagesId, chatMessagesEndpoint);

        String[] addQuestionRequired = { "bookId", "siteId" };
        String[] addQuestionOptional = {};
        ApiEndpoint addQuestionEndpoint = new ApiEndpoint(addQuestionId, addQuestionUrl, addQuestionRequired, addQuestionOptional);
        registry.endpointsById.put(addQuestionId, addQuestionEndpoint);

        String[] removeQuestionRequired = { "bookId", "siteId" };
        String[] removeQuestionOptional = {};
        ApiEndpoint removeQuestionEndpoint = new ApiEndpoint(removeQuestionId, removeQuestionUrl, removeQuestionRequired, removeQuestionOptional);
        registry.endpointsById.put(removeQuestionId, removeQuestionEndpoint);

        String[] addLiveVideoUserRequired = { "bookId", "siteId" };
        String[] addLiveVideoUserOptional = {};
        ApiEndpoint addLiveVideoUserEndpoint = new ApiEndpoint(addLiveVideoUserId, addLiveVideoUserUrl, addLiveVideoUserRequired, addLiveVideoUserOptional);
        registry.endpointsById.put(addLiveVideoUserId, addLiveVideoUserEndpoint);

        String[] removeLiveVideoUserRequired = { "bookId", "siteId" };
        String[] removeLiveVideoUserOptional = {};
        ApiEndpoint removeLiveVideoUserEndpoint = new ApiEndpoint(removeLiveVideoUserId, removeLiveVideoUserUrl, removeLiveVideoUserRequired, removeLiveVideoUserOptional);
        registry.endpointsById.put(removeLiveVideoUserId, removeLiveVideoUserEndpoint);

        String[] blockUserCommentsRequired = { "bookId", "siteId" };
        String[] blockUserCommentsOptional = {};
        ApiEndpoint blockUserCommentsEndpoint = new ApiEndpoint(blockUserCommentsId, blockUserCommentsUrl, blockUserCommentsRequired, blockUserCommentsOptional);
        registry.endpointsById.put(blockUserCommentsId, blockUserCommentsEndpoint);

        String[] unblockUserCommentsRequired = { "bookId", "siteId" };
        String[] unblockUserCommentsOptional = {};
        ApiEndpoint unblockUserCommentsEndpoint = new ApiEndpoint(unblockUserCommentsId, unblockUserCommentsUrl, unblockUserCommentsRequired, unblockUserCommentsOptional);
        registry.endpointsById.put(unblockUserCommentsId, unblockUserCommentsEndpoint);

        String[] getAllUserCommentsRequired = { "bookId", "siteId" };
        String[] getAllUserCommentsOptional = {};
        ApiEndpoint getAllUserCommentsEndpoint = new ApiEndpoint(getAllUserCommentsId, getAllUserCommentsUrl, getAllUserCommentsRequired, getAllUserCommentsOptional);
        registry.endpointsById.put(getAllUserCommentsId, getAllUserCommentsEndpoint);

        String[] removeBookFromLibraryRequired = { "bookId", "siteId" };
        String[] removeBookFromLibraryOptional = {};
        ApiEndpoint removeBookFromLibraryEndpoint = new ApiEndpoint(removeBookFromLibraryId, removeBookFromLibraryUrl, removeBookFromLibraryRequired, removeBookFromLibraryOptional);
        registry.endpointsById.put(removeBookFromLibraryId, removeBookFromLibraryEndpoint);

        String[] generateUmOtpRequired = { "bookId", "siteId" };
        String[] generateUmOtpOptional = {};
        ApiEndpoint generateUmOtpEndpoint = new ApiEndpoint(generateUmOtpId, generateUmOtpUrl, generateUmOtpRequired, generateUmOtpOptional);
        registry.endpointsById.put(generateUmOtpId, generateUmOtpEndpoint);

        String[] checkUmOtpRequired = { "bookId", "siteId" };
        String[] checkUmOtpOptional = {};
        ApiEndpoint checkUmOtpEndpoint = new ApiEndpoint(checkUmOtpId, checkUmOtpUrl, checkUmOtpRequired, checkUmOtpOptional);
        registry.endpointsById.put(checkUmOtpId, checkUmOtpEndpoint);

        String[] removeResourceRequired = { "bookId", "siteId" };
        String[] removeResourceOptional = {};
        ApiEndpoint removeResourceEndpoint = new ApiEndpoint(removeResourceId, removeResourceUrl, removeResourceRequired, removeResourceOptional);
        registry.endpointsById.put(removeResourceId, removeResourceEndpoint);

        String[] addFreeBookRequired = { "bookId", "siteId" };
        String[] addFreeBookOptional = {};
        ApiEndpoint addFreeBookEndpoint = new ApiEndpoint(addFreeBookId, addFreeBookUrl, addFreeBookRequired, addFreeBookOptional);
        registry.endpointsById.put(addFreeBookId, addFreeBookEndpoint);

        String[] updateMigratePasswordRequired = { "bookId", "siteId" };
        String[] updateMigratePasswordOptional = {};
        ApiEndpoint updateMigratePasswordEndpoint = new ApiEndpoint(updateMigratePasswordId, updateMigrateUserPasswordUrl, updateMigratePasswordRequired, updateMigratePasswordOptional);
        registry.endpointsById.put(updateMigratePasswordId, updateMigratePasswordEndpoint);

        String[] userOrdersRequired = { "bookId", "siteId" };
        String[] userOrdersOptional = {};
        ApiEndpoint userOrdersEndpoint = new ApiEndpoint(userOrdersId, userOrdersUrl, userOrdersRequired, userOrdersOptional);
        registry.endpointsById.put(userOrdersId, userOrdersEndpoint);

        String[] userResourcesRequired = { "bookId", "siteId" };
        String[] userResourcesOptional = {};
        ApiEndpoint userResourcesEndpoint = new ApiEndpoint(userResourcesId, userResourcesUrl, userResourcesRequired, userResourcesOptional);
        registry.endpointsById.put(userResourcesId, userResourcesEndpoint);

        String[] popularBooksRequired = { "bookId", "siteId" };
        String[] popularBooksOptional = {};
        ApiEndpoint popularBooksEndpoint = new ApiEndpoint(popularBooksId, popularBooksUrl, popularBooksRequired, popularBooksOptional);
        registry.endpointsById.put(popularBooksId, popularBooksEndpoint);

        String[] testSeriesRequired = { "bookId", "siteId" };
        String[] testSeriesOptional = {};
        ApiEndpoint testSeriesEndpoint = new ApiEndpoint(testSeriesId, testSeriesUrl, testSeriesRequired, testSeriesOptional);
        registry.endpointsById.put(testSeriesId, testSeriesEndpoint);

        String[] singleBookDetailRequired = { "bookId", "siteId" };
        String[] singleBookDetailOptional = {};
        ApiEndpoint singleBookDetailEndpoint = new ApiEndpoint(singleBookDetailId, singleBookDetailUrl, singleBookDetailRequired, singleBookDetailOptional);
        registry.endpointsById.put(singleBookDetailId, singleBookDetailEndpoint);

        String[] testSeriesDtlRequired = { "bookId", "siteId" };
        String[] testSeriesDtlOptional = {};
        ApiEndpoint testSeriesDtlEndpoint = new ApiEndpoint(testSeriesDtlId, testSeriesDtlUrl, testSeriesDtlRequired, testSeriesDtlOptional);
        registry.endpointsById.put(testSeriesDtlId, testSeriesDtlEndpoint);

        String[] addQuizIssueRequired = { "bookId", "siteId" };
        String[] addQuizIssueOptional = {};
        ApiEndpoint addQuizIssueEndpoint = new ApiEndpoint(addQuizIssueId, addQuizIssueUrl, addQuizIssueRequired, addQuizIssueOptional);
        registry.endpointsById.put(addQuizIssueId, addQuizIssueEndpoint);

        String[] allChaptersMetaInfoRequired = { "bookId", "siteId" };
        String[] allChaptersMetaInfoOptional = {};
        ApiEndpoint allChaptersMetaInfoEndpoint = new ApiEndpoint(allChaptersMetaInfoId, allChaptersMetaInfoUrl, allChaptersMetaInfoRequired, allChaptersMetaInfoOptional);
        registry.endpointsById.put(allChaptersMetaInfoId, allChaptersMetaInfoEndpoint);

        String[] updateChapterAccessRequired = { "bookId", "siteId" };
        String[] updateChapterAccessOptional = {};
        ApiEndpoint updateChapterAccessEndpoint = new ApiEndpoint(updateChapterAccessId, updateChapterAccessUrl, updateChapterAccessRequired, updateChapterAccessOptional);
        registry.endpointsById.put(updateChapterAccessId, updateChapterAccessEndpoint);
        // collectChapterDetailsId is paired with funlearnCollectChapterDetailsUrl, the funlearn/
        // path.
        String[] collectChapterDetailsRequired = { "bookId", "siteId" };
        String[] collectChapterDetailsOptional = {};
        ApiEndpoint collectChapterDetailsEndpoint = new ApiEndpoint(collectChapterDetailsId, funlearnCollectChapterDetailsUrl, collectChapterDetailsRequired, collectChapterDetailsOptional);
        registry.endpointsById.put(collectChapterDetailsId, collectChapterDetailsEndpoint);
        // collectChapterDetailsApiId is paired with collectChapterDetailsUrl, the api/ path. The
        // field names and IDs are crossed relative to each other.
        String[] collectChapterDetailsApiRequired = { "bookId", "siteId" };
        String[] collectChapterDetailsApiOptional = {};
        ApiEndpoint collectChapterDetailsApiEndpoint = new ApiEndpoint(collectChapterDetailsApiId, collectChapterDetailsUrl, collectChapterDetailsApiRequired, collectChapterDetailsApiOptional);
        registry.endpointsById.put(collectChapterDetailsApiId, collectChapterDetailsApiEndpoint);
        String[] lastReadBooksRequired = { "bookId", "siteId" };
        String[] lastReadBooksOptional = {};
        ApiEndpoint lastReadBooksEndpoint = new ApiEndpoint(lastReadBooksId, lastReadBooksUrl, lastReadBooksRequired, lastReadBooksOptional);
        registry.endpointsById.put(lastReadBooksId, lastReadBooksEndpoint);

        String[] latestBooksListRequired = { "bookId", "siteId" };
        String[] latestBooksListOptional = {};
        ApiEndpoint latestBooksListEndpoint = new ApiEndpoint(latestBooksListId, latestBooksListUrl, latestBooksListRequired, latestBooksListOptional);
        registry.endpointsById.put(latestBooksListId, latestBooksListEndpoint);

        // This is the first registration of deepLinkId, using deepLinkAltUrl. A later put with
        // deepLinkUrl replaces this entry.
        String[] deepLinkRequired = { "bookId", "siteId" };
        String[] deepLinkOptional = {};
        ApiEndpoint deepLinkEndpoint = new ApiEndpoint(deepLinkId, deepLinkAltUrl, deepLinkRequired, deepLinkOptional);
        registry.endpointsById.put(deepLinkId, deepLinkEndpoint);

        String[] annotateSaveRequired = { "bookId", "siteId" };
        String[] annotateSaveOptional = {};
        ApiEndpoint annotateSaveEndpoint = new ApiEndpoint(annotateSaveId, annotateSaveUrl, annotateSaveRequired, annotateSaveOptional);
        registry.endpointsById.put(annotateSaveId, annotateSaveEndpoint);

        String[] annotateUpdateRequired = { "bookId", "siteId" };
        String[] annotateUpdateOptional = {};
        ApiEndpoint annotateUpdateEndpoint = new ApiEndpoint(annotateUpdateId, annotateUpdateUrl, annotateUpdateRequired, annotateUpdateOptional);
        registry.endpointsById.put(annotateUpdateId, annotateUpdateEndpoint);


        String[] addLinkRequired = { "bookId", "siteId" };
        String[] addLinkOptional = {};
        ApiEndpoint addLinkEndpoint = new ApiEndpoint(addLinkId, addLinkUrl, addLinkRequired, addLinkOptional);
        registry.endpointsById.put(addLinkId, addLinkEndpoint);
        // This takes the same optional trio, quizId, createtest and chaptersList, used by the quiz
        // answer and purchase endpoints below. Its URL is chaptersListUrl, the wonderpublish/
        // path.
        String[] wonderChaptersListRequired = { "siteId" };
        String[] wonderChaptersListOptional = {"quizId", "createtest", "chaptersList"};
        ApiEndpoint wonderChaptersListEndpoint = new ApiEndpoint(wonderChaptersListId, chaptersListUrl, wonderChaptersListRequired, wonderChaptersListOptional);
        registry.endpointsById.put(wonderChaptersListId, wonderChaptersListEndpoint);

        String[] annotateDestroyRequired = { "bookId", "siteId" };
        String[] annotateDestroyOptional = {};
        ApiEndpoint annotateDestroyEndpoint = new ApiEndpoint(annotateDestroyId, annotateDestroyUrl, annotateDestroyRequired, annotateDestroyOptional);
        registry.endpointsById.put(annotateDestroyId, annotateDestroyEndpoint);

        // This is a second registration under testSeriesId with the same URL and the same key
        // lists. Its put replaces the earlier entry, so the stored object is this one, but it has
        // the same content.
        String[] testSeriesAltRequired = { "bookId", "siteId" };
        String[] testSeriesAltOptional = {};
        ApiEndpoint testSeriesAltEndpoint = new ApiEndpoint(testSeriesId, testSeriesUrl, testSeriesAltRequired, testSeriesAltOptional);
        registry.endpointsById.put(testSeriesId, testSeriesAltEndpoint);
        String[] generateOtpRequired = { "bookId", "siteId" };
        String[] generateOtpOptional = {};
        ApiEndpoint generateOtpEndpoint = new ApiEndpoint(generateOtpId, generateOtpUrl, generateOtpRequired, generateOtpOptional);
        registry.endpointsById.put(generateOtpId, generateOtpEndpoint);
        String[] callOtpRequired = { "bookId", "siteId" };
        String[] callOtpOptional = {};
        ApiEndpoint callOtpEndpoint = new ApiEndpoint(callOtpId, callOtpUrl, callOtpRequired, callOtpOptional);
        registry.endpointsById.put(callOtpId, callOtpEndpoint);

        String[] mobileLogoutRequired = { "bookId", "siteId" };
        String[] mobileLogoutOptional = {};
        ApiEndpoint mobileLogoutEndpoint = new ApiEndpoint(mobileLogoutId, mobileLogoutUrl, mobileLogoutRequired, mobileLogoutOptional);
        registry.endpointsById.put(mobileLogoutId, mobileLogoutEndpoint);
        String[] simultaneousUsersRequired = { "bookId", "siteId" };
        String[] simultaneousUsersOptional = {};
        ApiEndpoint simultaneousUsersEndpoint = new ApiEndpoint(simultaneousUsersId, simultaneousUsersUrl, simultaneousUsersRequired, simultaneousUsersOptional);
        registry.endpointsById.put(simultaneousUsersId, simultaneousUsersEndpoint);
        String[] checkOtpRequired = { "bookId", "siteId" };
        String[] checkOtpOptional = {};
        ApiEndpoint checkOtpEndpoint = new ApiEndpoint(checkOtpId, checkOtpUrl, checkOtpRequired, checkOtpOptional);
        registry.endpointsById.put(checkOtpId, checkOtpEndpoint);
        String[] allChaptersMetaInfoAltRequired = { "bookId", "siteId" };
        String[] allChaptersMetaInfoAltOptional = {};
        ApiEndpoint allChaptersMetaInfoAltEndpoint = new ApiEndpoint(allChaptersMetaInfoAltId, allChaptersMetaInfoAltUrl, allChaptersMetaInfoAltRequired, allChaptersMetaInfoAltOptional);
        registry.endpointsById.put(allChaptersMetaInfoAltId, allChaptersMetaInfoAltEndpoint);

        String[] insertDeviceLogRequired = { "bookId", "siteId" };
        String[] insertDeviceLogOptional = {};
        ApiEndpoint insertDeviceLogEndpoint = new ApiEndpoint(insertDeviceLogId, insertDeviceLogUrl, insertDeviceLogRequired, insertDeviceLogOptional);
        registry.endpointsById.put(insertDeviceLogId, insertDeviceLogEndpoint);
        String[] latestNotificationsRequired = { "bookId", "siteId" };
        String[] latestNotificationsOptional = {};
        ApiEndpoint latestNotificationsEndpoint = new ApiEndpoint(latestNotificationsId, latestNotificationsUrl, latestNotificationsRequired, latestNotificationsOptional);
        registry.endpointsById.put(latestNotificationsId, latestNotificationsEndpoint);
        String[] liveVideosRequired = { "bookId", "siteId" };
        String[] liveVideosOptional = {};
        ApiEndpoint liveVideosEndpoint = new ApiEndpoint(liveVideosId, liveVideosUrl, liveVideosRequired, liveVideosOptional);
        registry.endpointsById.put(liveVideosId, liveVideosEndpoint);
        String[] insertDeviceApiRequired = { "bookId", "siteId" };
        String[] insertDeviceApiOptional = {};
        ApiEndpoint insertDeviceApiEndpoint = new ApiEndpoint(insertDeviceApiId, insertDeviceApiUrl, insertDeviceApiRequired, insertDeviceApiOptional);
        registry.endpointsById.put(insertDeviceApiId, insertDeviceApiEndpoint);
        String[] loggedOutFromDeviceRequired = { "bookId", "siteId" };
        String[] loggedOutFromDeviceOptional = {};
        ApiEndpoint loggedOutFromDeviceEndpoint = new ApiEndpoint(loggedOutFromDeviceId, loggedOutFromDeviceUrl, loggedOutFromDeviceRequired, loggedOutFromDeviceOptional);
        registry.endpointsById.put(loggedOutFromDeviceId, loggedOutFromDeviceEndpoint);
        String[] siteMstRequired = { "bookId", "siteId" };
        String[] siteMstOptional = {};
        ApiEndpoint siteMstEndpoint = new ApiEndpoint(siteMstId, siteMstUrl, siteMstRequired, siteMstOptional);
        registry.endpointsById.put(siteMstId, siteMstEndpoint);
        String[] bookAndChapterIdRequired = { "bookId", "siteId" };
        String[] bookAndChapterIdOptional = {};
        ApiEndpoint bookAndChapterIdEndpoint = new ApiEndpoint(bookAndChapterIdId, bookAndChapterIdUrl, bookAndChapterIdRequired, bookAndChapterIdOptional);
        registry.endpointsById.put(bookAndChapterIdId, bookAndChapterIdEndpoint);
        String[] bookIdRequired = { "bookId", "siteId" };
        String[] bookIdOptional = {};
        ApiEndpoint bookIdEndpoint = new ApiEndpoint(bookIdId, bookIdUrl, bookIdRequired, bookIdOptional);
        registry.endpointsById.put(bookIdId, bookIdEndpoint);

        // This is the second registration of deepLinkId. It replaces the entry made with
        // deepLinkAltUrl; the URL text and the bookId and siteId keys are the same in both.
        String[] deepLinkAltRequired = { "bookId", "siteId" };
        String[] deepLinkAltOptional = {};
        ApiEndpoint deepLinkAltEndpoint = new ApiEndpoint(deepLinkId, deepLinkUrl, deepLinkAltRequired, deepLinkAltOptional);
        registry.endpointsById.put(deepLinkId, deepLinkAltEndpoint);

        String[] discoverSearchListRequired = { "bookId", "siteId" };
        String[] discoverSearchListOptional = {};
        ApiEndpoint discoverSearchListEndpoint = new ApiEndpoint(discoverSearchListId, discoverSearchListUrl, discoverSearchListRequired, discoverSearchListOptional);
        registry.endpointsById.put(discoverSearchListId, discoverSearchListEndpoint);
        String[] discoverSearchRequired = { "bookId", "siteId" };
        String[] discoverSearchOptional = {};
        ApiEndpoint discoverSearchEndpoint = new ApiEndpoint(discoverSearchId, discoverSearchUrl, discoverSearchRequired, discoverSearchOptional);
        registry.endpointsById.put(discoverSearchId, discoverSearchEndpoint);
        String[] bannerDetailsRequired = { "bookId", "siteId" };
        String[] bannerDetailsOptional = {};
        ApiEndpoint bannerDetailsEndpoint = new ApiEndpoint(bannerDetailsId, bannerDetailsUrl, bannerDetailsRequired, bannerDetailsOptional);
        registry.endpointsById.put(bannerDetailsId, bannerDetailsEndpoint);
        String[] latestTestSeriesRequired = { "bookId", "siteId" };
        String[] latestTestSeriesOptional = {};
        // latestTestSeriesId is registered with latestTestSeriesSecondUrl.
        ApiEndpoint latestTestSeriesEndpoint = new ApiEndpoint(latestTestSeriesId, latestTestSeriesSecondUrl , latestTestSeriesRequired, latestTestSeriesOptional);
        registry.endpointsById.put(latestTestSeriesId, latestTestSeriesEndpoint);
        String[] searchRequired = { "bookId", "siteId" };
        String[] searchOptional = {};
        ApiEndpoint searchEndpoint = new ApiEndpoint(searchId, searchUrl , searchRequired, searchOptional);
        registry.endpointsById.put(searchId, searchEndpoint);
        String[] annotateSearchRequired = { "bookId", "siteId" };
        String[] annotateSearchOptional = {};
        ApiEndpoint annotateSearchEndpoint = new ApiEndpoint(annotateSearchId, annotateSearchUrl , annotateSearchRequired, annotateSearchOptional);
        registry.endpointsById.put(annotateSearchId, annotateSearchEndpoint);
        // The quiz set-up endpoints require more keys at each step. Quiz types need chaptersList,
        // difficulty levels add resType, and the number of questions adds difficultyLevel on top
        // of both.
        String[] testQuizTypesRequired = { "chaptersList", "siteId" };
        String[] testQuizTypesOptional = {};
        ApiEndpoint testQuizTypesEndpoint = new ApiEndpoint(testQuizTypesId, testQuizTypesUrl , testQuizTypesRequired, testQuizTypesOptional);
        registry.endpointsById.put(testQuizTypesId, testQuizTypesEndpoint);


        // Both rank detail endpoints require chaptersList rather than bookId. They differ only in
        // host and path prefix.
        String[] rankDetailsApiRequired = { "chaptersList", "siteId" };
        String[] rankDetailsApiOptional = {};
        ApiEndpoint rankDetailsApiEndpoint = new ApiEndpoint(rankDetailsApiId, rankDetailsApiUrl , rankDetailsApiRequired, rankDetailsApiOptional);
        registry.endpointsById.put(rankDetailsApiId, rankDetailsApiEndpoint);
        String[] rankDetailsRequired = { "chaptersList", "siteId" };
        String[] rankDetailsOptional = {};
        ApiEndpoint rankDetailsEndpoint = new ApiEndpoint(rankDetailsId, rankDetailsUrl , rankDetailsRequired, rankDetailsOptional);
        registry.endpointsById.put(rankDetailsId, rankDetailsEndpoint);
        String[] updateUserViewRequired = { "bookId", "siteId" };
        String[] updateUserViewOptional = {};
        ApiEndpoint updateUserViewEndpoint = new ApiEndpoint(updateUserViewId, updateUserViewUrl , updateUserViewRequired, updateUserViewOptional);
        registry.endpointsById.put(updateUserViewId, updateUserViewEndpoint);
        String[] updateViewRequired = { "bookId", "siteId" };
        String[] updateViewOptional = {};
        ApiEndpoint updateViewEndpoint = new ApiEndpoint(updateViewId, updateViewUrl , updateViewRequired, updateViewOptional);
        registry.endpointsById.put(updateViewId, updateViewEndpoint);
        String[] testDifficultyLevelsRequired = { "resType", "chaptersList", "siteId" };
        String[] testDifficultyLevelsOptional = {};
        ApiEndpoint testDifficultyLevelsEndpoint = new ApiEndpoint(testDifficultyLevelsId, testDifficultyLevelsUrl , testDifficultyLevelsRequired, testDifficultyLevelsOptional);
        registry.endpointsById.put(testDifficultyLevelsId, testDifficultyLevelsEndpoint);
        String[] testNumberOfQuestionsRequired = { "resType", "chaptersList", "difficultyLevel", "siteId" };
        String[] testNumberOfQuestionsOptional = {};
        ApiEndpoint testNumberOfQuestionsEndpoint = new ApiEndpoint(testNumberOfQuestionsId, testNumberOfQuestionsUrl , testNumberOfQuestionsRequired, testNumberOfQuestionsOptional);
        registry.endpointsById.put(testNumberOfQuestionsId, testNumberOfQuestionsEndpoint);
        String[] testChaptersRequired = { "bookId", "siteId" };
        String[] testChaptersOptional = {};
        ApiEndpoint testChaptersEndpoint = new ApiEndpoint(testChaptersId, testChaptersUrl , testChaptersRequired, testChaptersOptional);
        registry.endpointsById.put(testChaptersId, testChaptersEndpoint);

        String[] latestAppVersionRequired = { "bookId", "siteId" };
        String[] latestAppVersionOptional = {};
        ApiEndpoint latestAppVersionEndpoint = new ApiEndpoint(latestAppVersionId, latestAppVersionUrl , latestAppVersionRequired, latestAppVersionOptional);
        registry.endpointsById.put(latestAppVersionId, latestAppVersionEndpoint);

        // The user book list needs nothing beyond siteId.
        String[] userBooksRequired = { "siteId" };
        String[] userBooksOptional = {};
        ApiEndpoint userBooksEndpoint = new ApiEndpoint(userBooksId, userBooksUrl , userBooksRequired, userBooksOptional);
        registry.endpointsById.put(userBooksId, userBooksEndpoint);
        // quizQuestionAnswers and the funlearn variant below share the required and optional lists
        // and differ only in the api/ versus funlearn/ path.
        String[] quizQuestionAnswersRequired = { "siteId" };
        String[] quizQuestionAnswersOptional = {"quizId", "createtest", "chaptersList"};
        ApiEndpoint quizQuestionAnswersEndpoint = new ApiEndpoint(quizQuestionAnswersId, quizQuestionAnswersUrl , quizQuestionAnswersRequired, quizQuestionAnswersOptional);
        registry.endpointsById.put(quizQuestionAnswersId, quizQuestionAnswersEndpoint);
        String[] funlearnQuizAnswersRequired = { "siteId" };
        String[] funlearnQuizAnswersOptional = {"quizId", "createtest", "chaptersList"};
        ApiEndpoint funlearnQuizAnswersEndpoint = new ApiEndpoint(funlearnQuizAnswersId, funlearnQuizQuestionAnswersUrl , funlearnQuizAnswersRequired, funlearnQuizAnswersOptional);
        registry.endpointsById.put(funlearnQuizAnswersId, funlearnQuizAnswersEndpoint);
        // This requires id and siteId. downloadUpdatedFilePrefix reaches the same hostUrlC path
        // with ?id= already written, so either form can be used to request it.
        String[] downloadUpdatedFileRequired = { "id", "siteId" };
        String[] downloadUpdatedFileOptional = {};
        ApiEndpoint downloadUpdatedFileEndpoint = new ApiEndpoint(downloadUpdatedFileId, downloadUpdatedFileUrl , downloadUpdatedFileRequired, downloadUpdatedFileOptional);
        registry.endpointsById.put(downloadUpdatedFileId, downloadUpdatedFileEndpoint);

        String[] getMp3Required = { "id", "siteId" };
        String[] getMp3Optional = {};
        // The URL here is a bare path with no hostUrl in front. Both builders therefore return a
        // relative string: for example, buildEndpointUrl gives funlearn/getMP3?siteId= followed by
        // the encoded token.
        ApiEndpoint getMp3Endpoint = new ApiEndpoint(getMp3Id, "funlearn/getMP3" , getMp3Required, getMp3Optional);
        registry.endpointsById.put(getMp3Id, getMp3Endpoint);

        // addUser is the only endpoint that lists five required keys, including name and mobile
        // alongside the credentials.
        String[] addUserRequired = { "username", "password", "name", "mobile", "siteId" };
        String[] addUserOptional = {};
        ApiEndpoint addUserEndpoint = new ApiEndpoint(addUserId, addUserUrl , addUserRequired, addUserOptional);
        registry.endpointsById.put(addUserId, addUserEndpoint);
        String[] forgottenPasswordRequired = { "username", "siteId" };
        String[] forgottenPasswordOptional = {};
        ApiEndpoint forgottenPasswordEndpoint = new ApiEndpoint(forgottenPasswordId, forgottenPasswordUrl , forgottenPasswordRequired, forgottenPasswordOptional);
        registry.endpointsById.put(forgottenPasswordId, forgottenPasswordEndpoint);
        String[] checkUserNameExistsRequired = { "username", "siteId" };
        String[] checkUserNameExistsOptional = {};
        ApiEndpoint checkUserNameExistsEndpoint = new ApiEndpoint(checkUserNameExistsId, checkUserNameExistsUrl , checkUserNameExistsRequired, checkUserNameExistsOptional);
        registry.endpointsById.put(checkUserNameExistsId, checkUserNameExistsEndpoint);
        String[] bookCategoriesRequired = { "siteId" };
        String[] bookCategoriesOptional = {};
        ApiEndpoint bookCategoriesEndpoint = new ApiEndpoint(bookCategoriesId, bookCategoriesUrl , bookCategoriesRequired, bookCategoriesOptional);
        registry.endpointsById.put(bookCategoriesId, bookCategoriesEndpoint);
        String[] instituteForUserRequired = { "siteId" };
        String[] instituteForUserOptional = {};
        ApiEndpoint instituteForUserEndpoint = new ApiEndpoint(instituteForUserId, instituteForUserUrl , instituteForUserRequired, instituteForUserOptional);
        registry.endpointsById.put(instituteForUserId, instituteForUserEndpoint);
        String[] appPurchaseRequired = { "siteId" };
        String[] appPurchaseOptional = {"quizId", "createtest", "chaptersList"};
        ApiEndpoint appPurchaseEndpoint = new ApiEndpoint(appPurchaseId, appPurchaseUrl , appPurchaseRequired, appPurchaseOptional);
        registry.endpointsById.put(appPurchaseId, appPurchaseEndpoint);
        String[] bookPurchasedRequired = { "siteId" };
        String[] bookPurchasedOptional = {"quizId", "createtest", "chaptersList"};
        ApiEndpoint bookPurchasedEndpoint = new ApiEndpoint(bookPurchasedId, bookPurchasedUrl , bookPurchasedRequired, bookPurchasedOptional);
        registry.endpointsById.put(bookPurchasedId, bookPurchasedEndpoint);
        String[] quizScoreAnalyticsRequired = { "siteId" };
        // The optional key is the all-lowercase quizid. buildUrlWithParams matches keys with
        // String equals, so case matters, and a caller key quizId would not match this entry.
        String[] quizScoreAnalyticsOptional = {"quizid"};
        ApiEndpoint quizScoreAnalyticsEndpoint = new ApiEndpoint(quizScoreAnalyticsId, quizScoreAnalyticsUrl , quizScoreAnalyticsRequired, quizScoreAnalyticsOptional);
        registry.endpointsById.put(quizScoreAnalyticsId, quizScoreAnalyticsEndpoint);
        // The URL is a bare wonderpublish/ path with no host, and bookCd is required together with
        // siteId. The order of keys in the array has no effect on the built URL.
        String[] wonderBookCdValidateRequired = { "siteId", "bookCd" };
        String[] wonderBookCdValidateOptional = {};
        ApiEndpoint wonderBookCdValidateEndpoint = new ApiEndpoint(wonderBookCdValidateId, "wonderpublish/bookCdValidate" , wonderBookCdValidateRequired, wonderBookCdValidateOptional);
        registry.endpointsById.put(wonderBookCdValidateId, wonderBookCdValidateEndpoint);
        String[] userDetailsRequired = { "siteId" };
        String[] userDetailsOptional = {};
        ApiEndpoint userDetailsEndpoint = new ApiEndpoint(userDetailsId, userDetailsUrl , userDetailsRequired, userDetailsOptional);
        registry.endpointsById.put(userDetailsId, userDetailsEndpoint);
        String[] updatePasswordRequired = { "siteId" };
        String[] updatePasswordOptional = {};
        ApiEndpoint updatePasswordEndpoint = new ApiEndpoint(updatePasswordId, updatePasswordUrl , updatePasswordRequired, updatePasswordOptional);
        registry.endpointsById.put(updatePasswordId, updatePasswordEndpoint);
        String[] assignmentsRequired = { "siteId" };
        String[] assignmentsOptional = {};
        ApiEndpoint assignmentsEndpoint = new ApiEndpoint(assignmentsId, assignmentsUrl , assignmentsRequired, assignmentsOptional);
        registry.endpointsById.put(assignmentsId, assignmentsEndpoint);
        String[] sharedQuizAnswersRequired = { "siteId" };
        String[] sharedQuizAnswersOptional = {};
        ApiEndpoint sharedQuizAnswersEndpoint = new ApiEndpoint(sharedQuizAnswersId, sharedQuizAnswersUrl , sharedQuizAnswersRequired, sharedQuizAnswersOptional);
        registry.endpointsById.put(sharedQuizAnswersId, sharedQuizAnswersEndpoint);
        String[] updateProfileRequired = { "siteId" };
        String[] updateProfileOptional = {};
        ApiEndpoint updateProfileEndpoint = new ApiEndpoint(updateProfileId, updateProfileUrl , updateProfileRequired, updateProfileOptional);
        registry.endpointsById.put(updateProfileId, updateProfileEndpoint);
        String[] flashCardsRequired = { "siteId" };
        String[] flashCardsOptional = {};
        ApiEndpoint flashCardsEndpoint = new ApiEndpoint(flashCardsId, flashCardsUrl , flashCardsRequired, flashCardsOptional);
        registry.endpointsById.put(flashCardsId, flashCardsEndpoint);
        String[] funlearnFlashCardsRequired = { "siteId" };
        String[] funlearnFlashCardsOptional = {};
        ApiEndpoint funlearnFlashCardsEndpoint = new ApiEndpoint(funlearnFlashCardsId, funlearnFlashCardsUrl , funlearnFlashCardsRequired, funlearnFlashCardsOptional);
        registry.endpointsById.put(funlearnFlashCardsId, funlearnFlashCardsEndpoint);

        String[] addKeyValuesRequired = { "bookId", "siteId" };
        String[] addKeyValuesOptional = {};
        ApiEndpoint addKeyValuesEndpoint = new ApiEndpoint(addKeyValuesId, addKeyValuesUrl , addKeyValuesRequired, addKeyValuesOptional);
        registry.endpointsById.put(addKeyValuesId, addKeyValuesEndpoint);

        String[] flashCardsMcqRequired = { "bookId", "siteId" };
        String[] flashCardsMcqOptional = {};
        ApiEndpoint flashCardsMcqEndpoint = new ApiEndpoint(flashCardsMcqId, flashCardsMcqUrl , flashCardsMcqRequired, flashCardsMcqOptional);
        registry.endpointsById.put(flashCardsMcqId, flashCardsMcqEndpoint);

        String[] keyValueRecorderRequired = { "bookId", "siteId" };
        String[] keyValueRecorderOptional = {};
        ApiEndpoint keyValueRecorderEndpoint = new ApiEndpoint(keyValueRecorderId, keyValueRecorderUrl , keyValueRecorderRequired, keyValueRecorderOptional);
        registry.endpointsById.put(keyValueRecorderId, keyValueRecorderEndpoint);

        String[] userAnalyticsRequired = { "bookId", "siteId" };
        String[] userAnalyticsOptional = {};
        ApiEndpoint userAnalyticsEndpoint = new ApiEndpoint(userAnalyticsId, userAnalyticsUrl , userAnalyticsRequired, userAnalyticsOptional);
        registry.endpointsById.put(userAnalyticsId, userAnalyticsEndpoint);

        // This and the next four endpoints declare mobile and siteId as required.
        String[] userExistsCheckRequired = { "mobile", "siteId" };
        String[] userExistsCheckOptional = {};
        ApiEndpoint userExistsCheckEndpoint = new ApiEndpoint(userExistsCheckId, userExistsCheckUrl , userExistsCheckRequired, userExistsCheckOptional);
        registry.endpointsById.put(userExistsCheckId, userExistsCheckEndpoint);
        String[] mainAndFeaturedCategoriesRequired = { "mobile", "siteId" };
        String[] mainAndFeaturedCategoriesOptional = {};
        ApiEndpoint mainAndFeaturedCategoriesEndpoint = new ApiEndpoint(mainAndFeaturedCategoriesId, mainAndFeaturedCategoriesUrl , mainAndFeaturedCategoriesRequired, mainAndFeaturedCategoriesOptional);
        registry.endpointsById.put(mainAndFeaturedCategoriesId, mainAndFeaturedCategoriesEndpoint);
        String[] userPreferencesRequired = { "mobile", "siteId" };
        String[] userPreferencesOptional = {};
        ApiEndpoint userPreferencesEndpoint = new ApiEndpoint(userPreferencesId, userPreferencesUrl , userPreferencesRequired, userPreferencesOptional);
        registry.endpointsById.put(userPreferencesId, userPreferencesEndpoint);
        String[] updateUserPreferenceRequired = { "mobile", "siteId" };
        String[] updateUserPreferenceOptional = {};
        ApiEndpoint updateUserPreferenceEndpoint = new ApiEndpoint(updateUserPreferenceId, updateUserPreferenceUrl , updateUserPreferenceRequired, updateUserPreferenceOptional);
        registry.endpointsById.put(updateUserPreferenceId, updateUserPreferenceEndpoint);
        String[] newBooksListRequired = { "mobile", "siteId" };
        String[] newBooksListOptional = {};
        ApiEndpoint newBooksListEndpoint = new ApiEndpoint(newBooksListId, newBooksListUrl , newBooksListRequired, newBooksListOptional);
        registry.endpointsById.put(newBooksListId, newBooksListEndpoint);

        String[] independentResourceRequired = { "siteId" };
        String[] independentResourceOptional = {};
        ApiEndpoint independentResourceEndpoint = new ApiEndpoint(independentResourceId, independentResourceUrl , independentResourceRequired, independentResourceOptional);
        registry.endpointsById.put(independentResourceId, independentResourceEndpoint);

        String[] youtubeLatestVideosRequired = { "siteId" };
        String[] youtubeLatestVideosOptional = {};
        ApiEndpoint youtubeLatestVideosEndpoint = new ApiEndpoint(youtubeLatestVideosId, youtubeLatestVideosUrl , youtubeLatestVideosRequired, youtubeLatestVideosOptional);
        registry.endpointsById.put(youtubeLatestVideosId, youtubeLatestVideosEndpoint);

        // This has no declared keys, like booksForUser.
        String[] introVideosRequired = {};
        String[] introVideosOptional = {};
        ApiEndpoint introVideosEndpoint = new ApiEndpoint(introVideosId, introVideosUrl , introVideosRequired, introVideosOptional);
        registry.endpointsById.put(introVideosId, introVideosEndpoint);

        // This requires link and id but does not list siteId. buildUrlWithParams still adds siteId
        // when it is given a map.
        String[] encodedPdfRequired = { "link", "id" };
        String[] encodedPdfOptional = {};
        ApiEndpoint encodedPdfEndpoint = new ApiEndpoint(encodedPdfId, encodedPdfUrl , encodedPdfRequired, encodedPdfOptional);
        registry.endpointsById.put(encodedPdfId, encodedPdfEndpoint);

        // This map is created only after every endpoint is stored and, like the endpoint map,
        // before getInstance publishes the registry.
        registry.defaultParams = new HashMap<String, String>(0);
        registry.defaultParams.put("mode", "chapter");

        // Returns true whenever it returns at all; a failure shows up only as an exception thrown
        // to getInstance.
        return true;
    }


    /**
     * @brief URL builder for endpoints without parameters
     *
     * Returns the endpoint's configured URL string with the siteId query parameter appended.
     *
     * @param endpointId     Numeric constant identifying endpoint at endpoints id list
     * @return               URL string for endpoint
     */
    public String buildEndpointUrl(Integer endpointId) {
        // endpointId must be registered by initEndpoints. For any other ID, get returns null and
        // the getUrl call below throws a NullPointerException.
        ApiEndpoint endpoint = endpointsById.get(endpointId);

        StringBuilder urlString = new StringBuilder();
        // The stored URL is used as is. None of the endpoint's required or optional keys are added
        // here, only siteId.
        urlString.append(endpoint.getUrl());
        // '?' opens the query, which relies on the stored URL having no query of its own. Every
        // URL registered in initEndpoints ends in a path.
        urlString.append("?siteId=");
        // The token is URL-encoded, like the values in buildUrlWithParams, so "&", "=", "+" or
        // spaces in it can't change the query.
        try {
            // For example, for loginId with a token of "a b&c", the URL is loginUrl followed by
            // ?siteId=a+b%26c. This is because form encoding turns a space into '+' and '&' into
            // %26.
            urlString.append(URLEncoder.encode(String.valueOf(Mellevo.getInstance().getUserToken()), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // Every Java runtime must support UTF-8, so this branch is not expected to run. If it
            // did, the error is only logged and the URL ends in '?siteId=' with an empty value.
            Log.e("WonderPublish", "UnsupportedEncodingException", e);
        }
        // A new string is built on every call; nothing is cached in the registry.
        return urlString.toString();
    }

    /**
     * @brief URL builder method that returns formatted params string for URL
     *
     * This method accepts a Key-Value associative array with Strings as keys and values,
     * adds the siteId to it and appends the pairs, URL-encoded, as an HTTP GET parameters
     * string to the endpoint's URL. When params is null, only the endpoint's URL is returned.
     *
     * @param endpointId The id for the endpoint on this URL string
     * @param params A HashMap of key-value pairs to be included in the URL
     * @return The full path and HTTP GET parameters as a string
     */
    public String buildUrlWithParams(Integer endpointId, HashMap<String, String> params) {
        // The same precondition as buildEndpointUrl applies: an unregistered ID makes endpoint
        // null, and the next line throws a NullPointerException.
        ApiEndpoint endpoint = endpointsById.get(endpointId);
        // Arrays.asList wraps the endpoint's arrays in fixed-size lists so that contains can be
        // used on them; nothing here adds to or removes from them.
        List<String> requiredKeys = Arrays.asList(endpoint.getRequiredKeys());
        List<String> optionalKeys = Arrays.asList(endpoint.getOptionalKeys());
        // Tracks which optional keys were supplied; the result is not used further
        HashMap<String, Boolean> optionalPresences = new HashMap<String, Boolean>(requiredKeys.size());
        for (String key : optionalKeys) {
            optionalPresences.put(key, Boolean.FALSE);
        }

        StringBuilder urlString = new StringBuilder();
        // This is the base of the result. When params is null nothing follows it, not even siteId.
        urlString.append(endpoint.getUrl());

        // An empty but non-null map still gets siteId, so the result is the URL plus '?siteId='
        // and the encoded token.
        if (params != null) {
            // The caller's map is changed in place: siteId is added to it, or overwritten if
            // already present, so the same map passed again keeps that entry. The value put here
            // is the site id that Mellevo.init was given (held as its user token), so every URL
            // built through this method carries it under the siteId key.
            params.put("siteId", Mellevo.getInstance().getUserToken());
            // The first pair written gets '?', and each later one '&'. The switch is made at the
            // end of each pass, including a pass where encoding failed.
            String keyDelimiter = "?";

            // HashMap iteration order is unspecified, so the pairs, siteId included, can come out
            // in any order. For example, {bookId=7, note=a&b} could produce
            // ?bookId=7&note=a%26b&siteId=… or any other order of those three pairs.
            for (String key : params.keySet()) {
                // Being listed in optionalKeys only updates the presence map. A key in neither
                // list is still written, and a required key that is left out is not reported.
                if (optionalKeys.contains(key)) {
                    optionalPresences.put(key, Boolean.TRUE);
                }
                // Each try covers a single pair, so an encoding failure loses only that value and
                // the loop carries on with the next key.
                try {
                    // The delimiter, key and '=' are appended before encoding. If encode threw,
                    // the URL would keep 'key=' with an empty value. Keys are written as given,
                    // without encoding.
                    urlString.append(keyDelimiter).append(key).append("=");
                    String value = params.get(key);
                    String outputString;
                    // A key mapped to null is sent as the four-letter text null, rather than being
                    // skipped or left empty.
                    if (value == null) {
                        value = "null";
                    }
                    // URLEncoder applies form encoding: a space becomes '+', '&' becomes %26 and
                    // '=' becomes %3D, so a value cannot start a new pair. For example, "x y=1"
                    // becomes x+y%3D1.
                    outputString = URLEncoder.encode(value, "UTF-8");
                    urlString.append(outputString);
                } catch (UnsupportedEncodingException e) {
                    // As in buildEndpointUrl, the failure is only logged, and the pair stays in
                    // the URL with an empty value.
                    Log.e("WonderPublish", "UnsupportedEncodingException", e);
                }
                keyDelimiter = "&";
            }
        }

        // The result has no trailing delimiter, because '&' is written only in front of a pair,
        // never after one.
        return urlString.toString();
    }
}
