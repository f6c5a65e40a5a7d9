/*
 * Hosts a book's chapter content and acts as the callback target for the chapter fragments that
 * sit in a CustomViewPager. shareResource resolves the book and chapter and asks
 * ShareLinkGenerator for a link asynchronously, then opens a share chooser that lists the
 * preferred apps first. showNoNetDialog tells the user that an action needs a connection.
 * startContentReader records the resource as seen, logs the action and starts ReadChapterActivity
 * for the chosen item. The methods share static state: mBook, the notes and section lists,
 * mShopView, mChapterId, fragmentTitlesList and the loading indicator. That state must be filled
 * in before any fragment calls back.
 */
package com.mellevo.wonderpublish.Views.Activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.View;
import com.android.wslibrary.database.WonderDataSource;
import com.android.wslibrary.models.WonderBook;
import com.android.wslibrary.models.WonderNotes;
import com.android.wslibrary.api.EndpointRegistry;
import com.android.wslibrary.prefs.PublishSharedPrefs;
import com.google.android.gms.common.GoogleApiAvailability;
import com.wang.avi.AVLoadingIndicatorView;
import com.mellevo.wonderpublish.Utils.CustomViewPager;
import com.mellevo.wonderpublish.Utils.WonderApplication;
import com.mellevo.wonderpublish.Utils.ShareLinkGenerator;
import com.mellevo.wonderpublish.Views.Fragment.AllElementsFragment;
import com.mellevo.wonderpublish.Views.Fragment.AllElementsFragmentWA;
import com.mellevo.wonderpublish.Views.Fragment.ChapterActivitiesFragment;
import com.mellevo.wonderpublish.Views.Fragment.ChapterSectionsFragment;
import com.mellevo.wonderpublish.Views.Fragment.FlashCardFragment;
import com.mellevo.wonderpublish.Views.Fragment.QAFragment;
import com.mellevo.wonderpublish.Views.Fragment.RevisionFragment;
import com.mellevo.wonderpublish.Views.Fragment.ShareNotesFragment;
import com.mellevo.wonderpublish.Views.Fragment.VideoLinksFragment;
import com.mellevo.wonderpublish.Views.Fragment.WebLinksFragment;
import com.mellevo.wonderpublish.callbacks.LinkGenerationListener;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements each fragment's interaction interface so that every tab, and RevisionFragment's
 * offline listener, can call back into this one activity.
 */
public class BookContentActivity extends BaseActivity
        implements View.OnClickListener,
        ChapterSectionsFragment.OnFragmentInteractionListener,
        ChapterActivitiesFragment.OnFragmentInteractionListener,
        VideoLinksFragment.OnFragmentInteractionListener,
        WebLinksFragment.OnFragmentInteractionListener,
        FlashCardFragment.OnFragmentInteractionListener,
        RevisionFragment.OnFragmentInteractionListener,
        QAFragment.OnFragmentInteractionListener,
        ShareNotesFragment.OnFragmentInteractionListener,
        AllElementsFragment.OnFragmentInteractionListener,
        AllElementsFragmentWA.OnFragmentInteractionListener,
        RevisionFragment.noInternetListener {

    /**
     * Holds the seen-resources record; startContentReader reads and writes it, so it must be set
     * before that method runs.
     */
    private PublishSharedPrefs sharedPrefs;
    /**
     * Index into mBook.getChapters() for the chapter on screen. shareResource tries it first, and
     * it is passed to the reader as "selectedChapter".
     */
    private int selectedChapter;
    /**
     * Static book id, used only to build the cover image URL for shared links.
     */
    private static String mBookId;
    private CustomViewPager mSectionsViewPager;
    private String name;
    /**
     * JSON strings. An entry whose "resId" matches the opened section marks the reader intent as
     * "updated".
     */
    List<String> notificationStrings;

    /**
     * Items used by startContentReader only when the shareable argument is "shareable".
     */
    private static List<WonderNotes> mBookNotesList;
    /**
     * Default list of items for startContentReader; it is also the list checked for the pdf file
     * type and for notification matches.
     */
    private static List<WonderNotes> mBookSectionList;
    /**
     * When true, startContentReader skips updateSectionAccess.
     */
    private static boolean mShopView;
    /**
     * Passed to the reader only on the non-shareable path.
     */
    private static String mChapterId;
    /**
     * Static so the anonymous link listeners can reach it. It is shown when sharing starts and
     * hidden in both listener outcomes.
     */
    private static AVLoadingIndicatorView bookLoadingIndicator;
    /**
     * Static cache of the current book. shareResource loads it from the local database when it is
     * still null.
     */
    private static WonderBook mBook;


    /**
     * Tab titles indexed by pager position, used to work out the "fromTab" value for logging.
     */
    private static ArrayList<String> fragmentTitlesList;

    /**
     * Finds whether the book is paid and the index of the shared chapter, builds a cover image
     * URL, and starts asynchronous link generation; the chooser opens only in the success
     * callback.
     */
    @Override
    public void shareResource(String bookId, String chapterId, String chapterName, String resourceId, String resourceName, String resourceType, String resourceReference) {
        // Shown before the asynchronous work; only the listener callbacks hide it again.
        bookLoadingIndicator.smoothToShow();
        // Hyphens are removed so the id matches the stored chapter ids, for example "12-3" becomes
        // "123"; the stripped form is also what the generator receives.
        chapterId = chapterId.replace("-", "");
        // Defaults to paid. It is cleared when the offer price is null, empty, the text "null" or
        // exactly "0.0"; a price of "0" therefore still counts as paid.
        boolean isBookPaid = true;
        if (mBook != null) {
            if (null == mBook.getOfferPrice() || mBook.getOfferPrice().isEmpty() || mBook.getOfferPrice().equalsIgnoreCase("null") || mBook.getOfferPrice().equalsIgnoreCase("0.0"))
                isBookPaid = false;
        } else {
            // With no cached book, the local user database is opened, the user's own copy is
            // looked up first, and getBookById is tried only when that returns null.
            WonderDataSource datasource = new WonderDataSource(this, "WonderLibraryUserDB");
            datasource.openDatabase();
            mBook = datasource.getUserBookById(getIntent().getStringExtra("book id"));
            if (null == mBook) {
                mBook = datasource.getBookById(getIntent().getStringExtra("book id"));
                if (null == mBook.getOfferPrice() || mBook.getOfferPrice().isEmpty() || mBook.getOfferPrice().equalsIgnoreCase("null") || mBook.getOfferPrice().equalsIgnoreCase("0.0"))
                    isBookPaid = false;
            } else if (null == mBook.getOfferPrice() || mBook.getOfferPrice().isEmpty() || mBook.getOfferPrice().equalsIgnoreCase("null") || mBook.getOfferPrice().equalsIgnoreCase("0.0"))
                isBookPaid = false;
            // Closed only after both lookups, and the result stays cached in the static mBook for
            // later calls.
            datasource.closeDatabase();
        }

        // This local variable shadows the field. It stays 0 when no chapter id matches.
        int selectedChapter = 0;
        // Checks the currently selected chapter first to avoid a scan. For example, with chapter
        // ids a, b, c, the field at 1 and chapterId "c", the loop below picks index 2.
        if (mBook.getChapters().get(this.selectedChapter).getID().equalsIgnoreCase(chapterId)) {
            selectedChapter = this.selectedChapter;
        } else {
            for (int i = 0; i < mBook.getChapters().size(); i++) {
                if (mBook.getChapters().get(i).getID().equalsIgnoreCase(chapterId)) {
                    selectedChapter = i;
                    break;
                }
            }
        }

        // The URL carries the display image file name and mBookId as query parameters on the
        // registry's cover endpoint.
        String ogImage = EndpointRegistry.bookCoverImageUrl + "&fileName=" + mBook.getDisplayImage() + "&id=" + mBookId;

        // Multiple choice resources use the generator form without a resource name or reference;
        // every other type uses the longer form below.
        if (resourceType.equalsIgnoreCase("Multiple Choice Questions")) {
            ShareLinkGenerator generator = new ShareLinkGenerator(this, bookId, chapterId, String.valueOf(selectedChapter), null, resourceId, resourceType, isBookPaid, mBook.getTitle(), ogImage, mBook.getDescription());
            generator.generateLink(new LinkGenerationListener() {
                @Override
                public void onLinkGenerationComplete(Uri longLink) {
                    // Tracks packages already added, so an app that exposes several share
                    // activities appears only once.
                    List<String> packageArray = new ArrayList<>();
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, longLink.toString());

                    // The chooser wraps shareIntent and carries it under EXTRA_INTENT, which is
                    // read back further down.
                    Intent genericShareIntent = Intent.createChooser(shareIntent, "Choose..");
                    PackageManager pm = getPackageManager();
                    // Lists every activity that accepts a plain-text ACTION_SEND.
                    List<ResolveInfo> resInfo = pm.queryIntentActivities(shareIntent, 0);
                    List<LabeledIntent> intentList = new ArrayList<>();
                    // Offer each of the preferred sharing apps once as an extra chooser entry
                    for (int i = 0; i < resInfo.size(); i++) {
                        ResolveInfo ri = resInfo.get(i);
                        String packageName = ri.activityInfo.packageName;
                        // Matches by substring of the package name, so any package containing
                        // "whatsapp", "facebook" or "telegram", or the docs package name,
                        // qualifies.
                        if (packageName.contains("whatsapp") || packageName.contains("facebook") || packageName.contains("telegram") || packageName.contains("com.google.android.apps.docs")) {
                            if (packageArray.contains(packageName)) continue;
                            packageArray.add(packageName);
                            // Pins the labelled entry to this exact activity, with the app's own
                            // label and icon.
                            shareIntent.setComponent(new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name));
                            intentList.add(new LabeledIntent(shareIntent, packageName, ri.loadLabel(pm), ri.icon));
                        }
                    }

                    // Drop the entry that duplicates the chooser's own target
                    String res = "";
                    // Both the extras and the EXTRA_INTENT value are checked for null. When no
                    // component is set, res stays empty.
                    if (genericShareIntent.getExtras() != null && genericShareIntent.getExtras().get(Intent.EXTRA_INTENT) != null) {
                        Intent intent = (Intent) genericShareIntent.getExtras().get(Intent.EXTRA_INTENT);
                        if (intent != null && intent.getComponent() != null)
                            res = intent.getComponent().getPackageName();
                    }
                    // An empty res means no entry is removed.
                    if (!res.isEmpty()) {
                        for (Iterator<LabeledIntent> iter = intentList.iterator(); iter.hasNext(); ) {
                            LabeledIntent intent = iter.next();
                            if (res.equalsIgnoreCase(intent.getSourcePackage())) {
                                iter.remove();
                            }
                        }
                    }


                    // EXTRA_INITIAL_INTENTS lists the labelled entries in the chooser alongside
                    // its normal targets.
                    genericShareIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toArray(new LabeledIntent[0]));
                    startActivity(genericShareIntent);
                    // Hidden after the chooser starts, ending the indicator shown at the top of
                    // shareResource.
                    bookLoadingIndicator.smoothToHide();
                }

                @Override
                public void onLinkGenerationFailure(String errorString) {
                    // On failure the indicator is hidden and nothing else happens; the error
                    // string is not shown.
                    bookLoadingIndicator.smoothToHide();
                }
            });
        } else {
            // Also passes resourceName and resourceReference. The success handling below is
            // identical to the multiple choice branch.
            ShareLinkGenerator generator = new ShareLinkGenerator(this, bookId, chapterId, String.valueOf(selectedChapter), null, resourceId, resourceName, resourceType, resourceReference, isBookPaid, mBook.getTitle(), ogImage, mBook.getDescription());
            generator.generateLink(new LinkGenerationListener() {
                @Override
                public void onLinkGenerationComplete(Uri longLink) {
                    List<String> packageArray = new ArrayList<>();
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, longLink.toString());

                    Intent genericShareIntent = Intent.createChooser(shareIntent, "Choose..");
                    PackageManager pm = getPackageManager();
                    List<ResolveInfo> resInfo = pm.queryIntentActivities(shareIntent, 0);
                    List<LabeledIntent> intentList = new ArrayList<>();
                    // Offer each of the preferred sharing apps once as an extra chooser entry
                    for (int i = 0; i < resInfo.size(); i++) {
                        ResolveInfo ri = resInfo.get(i);
                        String packageName = ri.activityInfo.packageName;
                        if (packageName.contains("whatsapp") || packageName.contains("facebook") || packageName.contains("telegram") || packageName.contains("com.google.android.apps.docs")) {
                            if (packageArray.contains(packageName)) continue;
                            packageArray.add(packageName);
                            shareIntent.setComponent(new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name));
                            intentList.add(new LabeledIntent(shareIntent, packageName, ri.loadLabel(pm), ri.icon));
                        }
                    }

                    // Drop the entry that duplicates the chooser's own target
                    String res = "";
                    if (genericShareIntent.getExtras() != null && genericShareIntent.getExtras().get(Intent.EXTRA_INTENT) != null) {
                        Intent intent = (Intent) genericShareIntent.getExtras().get(Intent.EXTRA_INTENT);
                        if (intent != null && intent.getComponent() != null)
                            res = intent.getComponent().getPackageName();
                    }
                    if (!res.isEmpty()) {
                        for (Iterator<LabeledIntent> iter = intentList.iterator(); iter.hasNext(); ) {
                            LabeledIntent intent = iter.next();
                            if (res.equalsIgnoreCase(intent.getSourcePackage())) {
                                iter.remove();
                            }
                        }
                    }


                    genericShareIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toArray(new LabeledIntent[0]));
                    startActivity(genericShareIntent);
                    bookLoadingIndicator.smoothToHide();
                }

                @Override
                public void onLinkGenerationFailure(String errorString) {
                    bookLoadingIndicator.smoothToHide();
                }
            });
        }
    }

    /**
     * Page 0 of the pager is the first tab.
     */
    public void showAllTab() {
        mSectionsViewPager.setCurrentItem(0);
    }

    /**
     * Shows the Play Services resolution dialog for the given status code. Request code 1002 tags
     * any result sent back to this activity.
     */
    void showGooglePlayServicesAvailabilityErrorDialog(
            final int connectionStatusCode) {
        GoogleApiAvailability mGoogleApiAvailability = GoogleApiAvailability.getInstance();
        Dialog dialog = mGoogleApiAvailability.getErrorDialog(BookContentActivity.this,
                connectionStatusCode, 1002);
        dialog.show();
    }

    /**
     * Picks the message by task name, ignoring case. A null or unrecognised task builds the dialog
     * but never shows it. Each dialog can only be closed with its button, because it is not
     * cancelable.
     */
    public void showNoNetDialog(String task) {
        AlertDialog.Builder builder;
        // On API 22 and above the device default light alert theme is used; older versions get the
        // builder's default theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            builder = new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(this);
        }
        if (task != null && task.equalsIgnoreCase("add_resource")) {
            builder.setTitle("No Internet")
                    .setMessage("Adding resources will work only when you are online.")
                    .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                        dialog.dismiss();
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setCancelable(false)
                    .show();
        } else if (task != null && task.equalsIgnoreCase("add_revision")) {
            builder.setTitle("No Internet")
                    .setMessage("Adding revisions will work only when you are online.")
                    .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                        dialog.dismiss();
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setCancelable(false)
                    .show();
        } else if (task != null && task.equalsIgnoreCase("add_video")) {
            builder.setTitle("No Internet")
                    .setMessage("Adding videos will work only when you are online.")
                    .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                        dialog.dismiss();
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setCancelable(false)
                    .show();
        } else if (task != null && task.equalsIgnoreCase("add_solution")) {
            // getSolutionsOrWeblinks(false) supplies the noun in the message.
            builder.setTitle("No Internet")
                    .setMessage("Adding " + getSolutionsOrWeblinks(false) + " will work only when you are online.")
                    .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                        dialog.dismiss();
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setCancelable(false)
                    .show();
        } else if (task != null && task.equalsIgnoreCase("view_video")) {
            // "view_video" shows the same text as "add_video".
            builder.setTitle("No Internet")
                    .setMessage("Adding videos will work only when you are online.")
                    .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                        dialog.dismiss();
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setCancelable(false)
                    .show();
        } else if (task != null && task.equalsIgnoreCase("view_solution")) {
            builder.setTitle("No Internet")
                    .setMessage("Adding " + getSolutionsOrWeblinks(false) + " will work only when you are online.")
                    .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                        dialog.dismiss();
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setCancelable(false)
                    .show();
        }
    }

    /**
     * Opens the item at position in ReadChapterActivity. The shareable argument chooses the list:
     * "shareable" uses mBookNotesList, and any other non-empty value, or none, uses
     * mBookSectionList.
     */
    @Override
    public void startContentReader(int position, String shareable) {
        Intent intent = new Intent(BookContentActivity.this, ReadChapterActivity.class);
        Date startTime = new Date();
        HashMap<String, String> valueMap = new HashMap<>();
        valueMap.put("actionName", "read");
        // Any current tab title other than "read" or "notes" is logged as "all".
        if (fragmentTitlesList.get(mSectionsViewPager.getCurrentItem()).equalsIgnoreCase("read"))
            valueMap.put("fromTab", "read");
        else if (fragmentTitlesList.get(mSectionsViewPager.getCurrentItem()).equalsIgnoreCase("notes"))
            valueMap.put("fromTab", "notes");
        else
            valueMap.put("fromTab", "all");
        valueMap.put("viewFrom", "");

        // Null, empty or the text "null" counts as not shareable and falls through to the last
        // branch.
        if (null != shareable && !shareable.equalsIgnoreCase("null") && !shareable.isEmpty()) {
            if (shareable.equalsIgnoreCase("shareable")) {
                // The file type is validated on the notes item, but the "pdf" test itself reads
                // the section list item at the same position.
                if (null != mBookNotesList.get(position).getFileType()
                        && !mBookNotesList.get(position).getFileType().equalsIgnoreCase("null")
                        && !mBookNotesList.get(position).getFileType().isEmpty()) {
                    if ("pdf".equalsIgnoreCase(mBookSectionList.get(position).getFileType()))
                        intent.putExtra("fileType", "pdf");
                }
                // If addSeenResource or onResourceClicked throws, the error is only logged. The
                // finally block then adds the id only if it is missing. Seen ids are matched with
                // commas around them, so ",12,34," contains ",12," but not ",1,".
                try {
                    sharedPrefs.addSeenResource(mBookNotesList.get(position).getID());
                    onResourceClicked("Notes", false);
                } catch (Exception e) {
                    Log.e("BookContentActivity", "Failed updating used resources", e);
                } finally {
                    if (!sharedPrefs.getSeenResources().contains("," + mBookNotesList.get(position).getID() + ","))
                        sharedPrefs.addSeenResource(mBookNotesList.get(position).getID());
                }
                // The last argument, true, marks the position as coming from the notes list. Shop
                // view skips the access update.
                if (!mShopView)
                    updateSectionAccess(mBookNotesList.get(position).getID(), position, true);
                valueMap.put("id", mBookNotesList.get(position).getID());
                valueMap.put("resId", mBookNotesList.get(position).getID());
                intent.putExtra(WonderApplication.extraResId, mBookNotesList.get(position).getID());
                intent.putExtra(WonderApplication.extraResLink, mBookNotesList.get(position).getReference());
                intent.putExtra(WonderApplication.extraResName, mBookNotesList.get(position).getRescName());
                intent.putExtra("book", mBook);
                intent.putExtra("selectedChapter", selectedChapter);
                intent.putExtra("selectedReadSection", position);
                intent.putExtra("shopView", mShopView);
                intent.putExtra("videoPlayer", mBookNotesList.get(position).getVideoPlayer());
                // Tells the reader how many items the list holds.
                intent.putExtra("notesAvailable", mBookNotesList.size());
            } else {
                // Same steps as the notes branch, applied to the section list with false passed to
                // updateSectionAccess.
                if ("pdf".equalsIgnoreCase(mBookSectionList.get(position).getFileType()))
                    intent.putExtra("fileType", "pdf");
                try {
                    sharedPrefs.addSeenResource(mBookSectionList.get(position).getID());
                    onResourceClicked("Notes", false);
                } catch (Exception e) {
                    Log.e("BookContentActivity", "Failed updating used resources", e);
                } finally {
                    if (!sharedPrefs.getSeenResources().contains("," + mBookSectionList.get(position).getID() + ","))
                        sharedPrefs.addSeenResource(mBookSectionList.get(position).getID());
                }
                if (!mShopView)
                    updateSectionAccess(mBookSectionList.get(position).getID(), position, false);
                valueMap.put("id", mBookSectionList.get(position).getID());
                valueMap.put("resId", mBookSectionList.get(position).getID());
                intent.putExtra(WonderApplication.extraResId, mBookSectionList.get(position).getID());
                intent.putExtra(WonderApplication.extraResLink, mBookSectionList.get(position).getReference());
                intent.putExtra(WonderApplication.extraResName, mBookSectionList.get(position).getRescName());
                intent.putExtra("book", mBook);
                intent.putExtra("selectedChapter", selectedChapter);
                intent.putExtra("selectedReadSection", position);
                intent.putExtra("shopView", mShopView);
                intent.putExtra("videoPlayer", mBookSectionList.get(position).getVideoPlayer());
                intent.putExtra("notesAvailable", mBookSectionList.size());
            }
        } else {
            // Default path. Unlike the other branches, it also passes mChapterId to the reader.
            if ("pdf".equalsIgnoreCase(mBookSectionList.get(position).getFileType()))
                intent.putExtra("fileType", "pdf");
            try {
                sharedPrefs.addSeenResource(mBookSectionList.get(position).getID());
                onResourceClicked("Notes", false);
            } catch (Exception e) {
                Log.e("BookContentActivity", "Failed updating used resources", e);
            } finally {
                if (!sharedPrefs.getSeenResources().contains("," + mBookSectionList.get(position).getID() + ","))
                    sharedPrefs.addSeenResource(mBookSectionList.get(position).getID());
            }
            if (!mShopView)
                updateSectionAccess(mBookSectionList.get(position).getID(), position, false);
            valueMap.put("id", mBookSectionList.get(position).getID());
            valueMap.put("resId", mBookSectionList.get(position).getID());
            intent.putExtra(WonderApplication.extraResId, mBookSectionList.get(position).getID());
            intent.putExtra(WonderApplication.extraResLink, mBookSectionList.get(position).getReference());
            intent.putExtra(WonderApplication.extraResName, mBookSectionList.get(position).getRescName());
            intent.putExtra("book", mBook);
            intent.putExtra("selectedChapter", selectedChapter);
            intent.putExtra("selectedReadSection", position);
            intent.putExtra("shopView", mShopView);
            intent.putExtra("notesAvailable", mBookSectionList.size());
            intent.putExtra("videoPlayer", mBookSectionList.get(position).getVideoPlayer());
            intent.putExtra("chapterId", mChapterId);

        }
        // Sends the action name, source tab and resource ids gathered above.
        logActions(valueMap);
        Date endTime = new Date();
        // Elapsed time since the method started, cut down to whole seconds; for example 1800 ms
        // logs as 1.
        long diff = endTime.getTime() - startTime.getTime();
        long diffInSec = TimeUnit.MILLISECONDS.toSeconds(diff);
        Log.e("BookContentActivity", "time taken to open read: " + diffInSec);
        // Any stored deep link is cleared once a resource opens from here.
        if (PublishSharedPrefs.getInstance(this).getDeepLink() != null && !PublishSharedPrefs.getInstance(this).getDeepLink().toString().isEmpty())
            PublishSharedPrefs.getInstance(this).setDeepLink(null);

        // Each notification is parsed separately. Malformed JSON is logged and skipped, and any
        // match sets "updated" on the intent.
        if (notificationStrings != null && notificationStrings.size() > 0) {
            for (int i = 0; i < notificationStrings.size(); i++) {
                try {
                    JSONObject notificationData = new JSONObject(notificationStrings.get(i));
                    if (notificationData.has("resId")) {
                        // Compares against the section list item at position, whichever list
                        // supplied the other extras.
                        if (notificationData.getString("resId").equalsIgnoreCase(mBookSectionList.get(position).getID())) {
                            intent.putExtra("updated", true);
                        }
                    }
                } catch (JSONException e) {
                    Log.e("BookContentActivity", "JSONException", e);
                }
            }
        }
        // Request code 107 identifies the reader's result when it returns to this activity.
        startActivityForResult(intent, 107);
    }
}
