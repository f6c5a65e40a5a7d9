package com.mellevo.wonderpublish;

import android.net.Uri;
import android.os.Bundle;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.dynamiclinks.DynamicLink;
import com.google.firebase.dynamiclinks.ShortDynamicLink;
import com.google.firebase.dynamiclinks.internal.zze;
import com.google.firebase.dynamiclinks.internal.zzo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Constructor;
import java.util.ArrayList;

/**
 * The host's part: a plain stand-in for Google Play services' short links. On a device Play services
 * (part of the device, not of the app) builds a Dynamic Link's short link; this host has none. The served
 * firebase-dynamic-links library hands the request to Play services in one call of its FirebaseDynamicLinks
 * implementation, zze.zza(Bundle) (GoogleApi.doWrite); this shadow answers that call alone, so the app's
 * calls (createDynamicLink()...buildShortDynamicLink()) run as they are. It checks the request as the
 * library does and gives a Task that succeeds with the library's ShortDynamicLink, whose short link is the
 * domain prefix and a code made from the long link the library builds. robolectric.properties loads it
 * for the tests and the start command.
 */
@Implements(value = zze.class, isInAndroidSdk = false)
public class ShadowPlayServicesShortLinks {

    @Implementation
    protected Task<ShortDynamicLink> zza(Bundle request) throws Exception {
        zze.zzb(request);
        Constructor<DynamicLink> link = DynamicLink.class.getDeclaredConstructor(Bundle.class);
        link.setAccessible(true);
        Uri longLink = link.newInstance(request).getUri();
        String prefix = request.getString("domainUriPrefix", longLink.getScheme() + "://" + longLink.getAuthority());
        Uri shortLink = Uri.parse(prefix + "/" + Integer.toString(longLink.toString().hashCode() & Integer.MAX_VALUE, 36));
        return Tasks.forResult(new zzo(shortLink, shortLink.buildUpon().appendQueryParameter("d", "1").build(), new ArrayList<>()));
    }
}
