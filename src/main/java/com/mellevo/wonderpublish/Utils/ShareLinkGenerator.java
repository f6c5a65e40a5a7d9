package com.mellevo.wonderpublish.Utils;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.android.wslibrary.api.EndpointRegistry;
import com.google.firebase.dynamiclinks.DynamicLink;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.mellevo.winners.R;
import com.mellevo.wonderpublish.callbacks.LinkGenerationListener;

/**
 * Makes the link a user shares for one resource of a book's chapter: the app's resource deep link
 * (resources/open?bookId=..&chapterId=..&resId=..) wrapped in a long dynamic link that carries the
 * book's title, description and cover for the preview. The long link is built on the device, so
 * no request is sent; the listener hears back before generateLink returns.
 */
public class ShareLinkGenerator {

    private static final String TAG = "ShareLinkGenerator";
    /** The dynamic link domain the app's other share and audio links use. */
    private static final String DOMAIN_URI_PREFIX = "https://links.example";

    private final Context context;
    private final String bookId;
    private final String chapterId;
    private final String chapterIndex;
    private final String sectionId;
    private final String resourceId;
    private final String resourceName;
    private final String resourceType;
    private final String resourceReference;
    private final boolean isBookPaid;
    private final String title;
    private final String imageUrl;
    private final String description;

    /**
     * A quiz (or any resource shared by id alone): no resource name or reference.
     */
    public ShareLinkGenerator(Context context, String bookId, String chapterId, String chapterIndex, String sectionId,
                              String resourceId, String resourceType, boolean isBookPaid,
                              String title, String imageUrl, String description) {
        this(context, bookId, chapterId, chapterIndex, sectionId, resourceId, null, resourceType, null,
                isBookPaid, title, imageUrl, description);
    }

    public ShareLinkGenerator(Context context, String bookId, String chapterId, String chapterIndex, String sectionId,
                              String resourceId, String resourceName, String resourceType, String resourceReference,
                              boolean isBookPaid, String title, String imageUrl, String description) {
        this.context = context;
        this.bookId = bookId;
        this.chapterId = chapterId;
        this.chapterIndex = chapterIndex;
        this.sectionId = sectionId;
        this.resourceId = resourceId;
        this.resourceName = resourceName;
        this.resourceType = resourceType;
        this.resourceReference = resourceReference;
        this.isBookPaid = isBookPaid;
        this.title = title;
        this.imageUrl = imageUrl;
        this.description = description;
    }

    /**
     * The deep link itself: the resource's book, chapter (id and index), id and type, and whether
     * the book is paid; name and reference when given.
     */
    Uri buildDeepLink() {
        Uri.Builder builder = Uri.parse(EndpointRegistry.hostUrlA + context.getString(R.string.resource_deep_link)).buildUpon()
                .appendQueryParameter("bookId", bookId)
                .appendQueryParameter("chapterId", chapterId)
                .appendQueryParameter("resId", resourceId)
                .appendQueryParameter("resType", resourceType)
                .appendQueryParameter("resPaid", String.valueOf(isBookPaid))
                .appendQueryParameter("boughtBook", "false")
                .appendQueryParameter("chapterIndex", chapterIndex);
        if (sectionId != null && !sectionId.isEmpty()) {
            builder.appendQueryParameter("sectionId", sectionId);
        }
        if (resourceName != null && !resourceName.isEmpty()) {
            builder.appendQueryParameter("resName", resourceName);
        }
        if (resourceReference != null && !resourceReference.isEmpty()) {
            builder.appendQueryParameter("resLink", resourceReference);
        }
        builder.appendQueryParameter("id", resourceId);
        return builder.build();
    }

    public void generateLink(LinkGenerationListener listener) {
        Uri longLink;
        try {
            DynamicLink.SocialMetaTagParameters.Builder preview = new DynamicLink.SocialMetaTagParameters.Builder();
            if (title != null) {
                preview.setTitle(title);
            }
            if (description != null) {
                preview.setDescription(description);
            }
            if (imageUrl != null) {
                preview.setImageUrl(Uri.parse(imageUrl));
            }
            longLink = FirebaseDynamicLinks.getInstance().createDynamicLink()
                    .setLink(buildDeepLink())
                    .setDomainUriPrefix(DOMAIN_URI_PREFIX)
                    .setAndroidParameters(new DynamicLink.AndroidParameters.Builder(context.getPackageName()).build())
                    .setIosParameters(new DynamicLink.IosParameters.Builder(context.getString(R.string.ios_package_name))
                            .setAppStoreId(context.getString(R.string.ios_app_store_id)).build())
                    .setSocialMetaTagParameters(preview.build())
                    .buildDynamicLink()
                    .getUri();
        } catch (RuntimeException e) {
            Log.e(TAG, "could not build the share link", e);
            listener.onLinkGenerationFailure(e.getMessage());
            return;
        }
        listener.onLinkGenerationComplete(longLink);
    }
}
