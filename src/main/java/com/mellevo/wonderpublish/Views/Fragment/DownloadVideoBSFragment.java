/*
 * Shows a bottom sheet where the user picks one of three download qualities for a chapter video,
 * and resolves the three download links before showing the quality buttons. newInstance stores the
 * chapter model in the arguments, onCreate reads it back, and onCreateView calls init. init starts
 * prepareVimeoDownloadLinks with a listener that swaps the loading layout for either the buttons
 * or the error layout. For Vimeo page or player links, an API video URL is derived and
 * MediaExtractionTask returns links keyed by video height, which overwrite the model's three
 * links; links without "vimeo.com" are passed through unchanged. The resulting model and a map
 * keyed downloadLink1 to downloadLink3 are kept in fields that onClick reads to hand the chosen
 * link to the ChapterCallback set through setOnDownloadClickListener.
 */
package com.mellevo.wonderpublish.Views.Fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.wslibrary.models.ChapterElementsModel;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.mellevo.winners.R;
import com.mellevo.wonderpublish.Utils.MediaExtractionTask;
import com.mellevo.wonderpublish.callbacks.ChapterCallback;
import com.mellevo.wonderpublish.callbacks.ChapterLinksListener;
import com.mellevo.wonderpublish.callbacks.ExtractorListener;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DownloadVideoBSFragment extends BottomSheetDialogFragment implements View.OnClickListener {
    public static final String TAG = "DownloadVideoBSFragment";
    /**
     * Bundle key under which newInstance stores the chapter model and onCreate reads it back.
     */
    private static final String ARG_PARAM2 = "chapterElementModel";

    /**
     * Chapter model taken from the arguments. init shows its resource name and passes this same
     * object to prepareVimeoDownloadLinks, whose extraction success paths write the resolved links
     * and thumbnail back into it.
     */
    private ChapterElementsModel mParam2;
    /**
     * Quality buttons that onClick maps to the map keys downloadLink1, downloadLink2 and
     * downloadLink3. Each one is shown only when the matching link on the resolved model is
     * non-empty and not the text "null".
     */
    private Button low, medium, high;
    /**
     * Model holding the resolved links. Every path that reports ready links sets it, and onClick
     * passes it along with the chosen link.
     */
    private ChapterElementsModel updatedElementModel;
    /**
     * Receives the chosen link. It is set through setOnDownloadClickListener and called in onClick
     * without a null check, so it must be set before a button can be pressed.
     */
    private ChapterCallback onDownloadClickListener;
    /**
     * Three display states: the preparing loader shown from init, the error layout, and the button
     * row revealed once links are ready.
     */
    private LinearLayout downloadLinkLoaderLayout, errorLayout, downloadButtonLayout;
    /**
     * Links keyed "downloadLink1" to "downloadLink3". It is null until a path reports ready links,
     * and it is replaced on each resolution rather than updated in place.
     */
    private HashMap<String, String> downloadLinkMap;

    private String getJWPlayerLink(String vimeoLink) {
        String WONDER_JW_PREFIX = "https://api.vimeo.com/videos/";
        if (vimeoLink == null || vimeoLink.isEmpty() || vimeoLink.equalsIgnoreCase("null"))
            return "";
        // The id is taken to be the final path segment, so everything after the last slash is
        // appended to the prefix.
        int jwRandomIndex = vimeoLink.lastIndexOf("/");
        if (vimeoLink.contains("vimeo")) {
            return WONDER_JW_PREFIX + vimeoLink.substring(jwRandomIndex + 1);
        } else {
            return "";
        }
    }


    /**
     * Substring test that treats a null link as not matching, so the host checks can run over all
     * three links without throwing.
     */
    private static boolean linkContains(String link, String part) {
        return link != null && link.contains(part);
    }

    /**
     * Arguments are supplied through newInstance rather than constructor parameters, so they are
     * still available when the fragment manager rebuilds the fragment.
     */
    public DownloadVideoBSFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments mParam2 stays null. init then throws while reading it, and the
        // exception is caught and printed there, leaving the loader that init already made
        // visible.
        if (getArguments() != null) {
            mParam2 = getArguments().getParcelable(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflates without attaching to the container. init then wires the views and starts link
        // resolution, so resolution runs again each time the view is created.
        View view = inflater.inflate(R.layout.fragment_download_video_bs, container, false);
        init(view);
        return view;
    }

    /**
     * Binds the views, shows the loader, routes all three buttons to this fragment's onClick and
     * starts link preparation. Any exception, including one from a null model, is caught and
     * printed, leaving whatever visibility was set before the failure.
     */
    private void init(View view) {
        try {
            downloadButtonLayout = view.findViewById(R.id.lnDownloadLayout);
            low = view.findViewById(R.id.btnLow);
            medium = view.findViewById(R.id.btnMedium);
            high = view.findViewById(R.id.btnHigh);
            TextView resName = view.findViewById(R.id.tvResName);
            downloadLinkLoaderLayout = view.findViewById(R.id.lnPreparing);
            // The loader is shown first so the sheet displays progress until a listener callback,
            // or the direct error branch in prepareVimeoDownloadLinks, hides it.
            downloadLinkLoaderLayout.setVisibility(View.VISIBLE);
            errorLayout = view.findViewById(R.id.lnerrorLayout);
            low.setOnClickListener(this);
            medium.setOnClickListener(this);
            high.setOnClickListener(this);
            resName.setText(mParam2.getResName());
            // For links without "vimeo.com" this listener runs inside this call, before init
            // returns. For Vimeo links it runs from MediaExtractionTask's listener.
            prepareVimeoDownloadLinks(mParam2, new ChapterLinksListener() {
                @Override
                public void onLinksReady(ChapterElementsModel updatedElementModel, HashMap<String, String> downloadLinkMap) {
                    // On success both the error and loader layouts are hidden and the button row
                    // is revealed. Individual buttons are then shown or hidden below.
                    errorLayout.setVisibility(View.GONE);
                    downloadLinkLoaderLayout.setVisibility(View.GONE);
                    downloadButtonLayout.setVisibility(View.VISIBLE);
                    // A button appears only for a usable link: non-null, non-empty and not "null"
                    // in any case. After extraction with no 240 entry, link1 and link2 both hold
                    // the 360 link, so low and medium both show and deliver the same file.
                    if (updatedElementModel != null && updatedElementModel.getDownloadlink1() != null && !updatedElementModel.getDownloadlink1().isEmpty() && !updatedElementModel.getDownloadlink1().equalsIgnoreCase("null")) {
                        low.setVisibility(View.VISIBLE);
                    } else {
                        low.setVisibility(View.GONE);
                    }

                    if (updatedElementModel != null && updatedElementModel.getDownloadlink2() != null && !updatedElementModel.getDownloadlink2().isEmpty() && !updatedElementModel.getDownloadlink2().equalsIgnoreCase("null")) {
                        medium.setVisibility(View.VISIBLE);
                    } else {
                        medium.setVisibility(View.GONE);
                    }
                    if (updatedElementModel != null && updatedElementModel.getDownloadlink3() != null && !updatedElementModel.getDownloadlink3().isEmpty() && !updatedElementModel.getDownloadlink3().equalsIgnoreCase("null")) {
                        high.setVisibility(View.VISIBLE);
                    } else {
                        high.setVisibility(View.GONE);
                    }
                    // Assigns the listener's map to the field. Every caller passes the same map
                    // whose contents it has already copied into the field, so the values do not
                    // change.
                    DownloadVideoBSFragment.this.downloadLinkMap = downloadLinkMap;

                }

                @Override
                public void onError(ChapterElementsModel updatedElementModel, Exception e) {
                    // On failure only the loader and error layouts change. The button row keeps
                    // whatever visibility it had.
                    downloadLinkLoaderLayout.setVisibility(View.GONE);
                    errorLayout.setVisibility(View.VISIBLE);

                }
            });

        } catch (Exception e) {
            // Exceptions are only printed; the error layout is not shown for them.
            e.printStackTrace();
        }
    }

    /**
     * Factory that puts the chapter model into the argument bundle under ARG_PARAM2. The click
     * receiver is not part of the arguments and has to be attached with
     * setOnDownloadClickListener.
     */
    public static DownloadVideoBSFragment newInstance(ChapterElementsModel chapterElementModel) {
        DownloadVideoBSFragment fragment = new DownloadVideoBSFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_PARAM2, chapterElementModel);
        fragment.setArguments(args);
        return fragment;
    }

    private void prepareVimeoDownloadLinks(ChapterElementsModel chapterElementsModel, ChapterLinksListener callback) {
        String vimeoId = "";
        // Local map filled only by the two pass-through branches.
        HashMap<String, String> downloadLinkMap = new HashMap<>();
        try {
            // If any of the three links mentions vimeo.com, a Vimeo path is taken. The page-host
            // check is tried before the player-host check.
            if (linkContains(chapterElementsModel.getDownloadlink1(), "vimeo.com") ||
                    linkContains(chapterElementsModel.getDownloadlink2(), "vimeo.com") ||
                    linkContains(chapterElementsModel.getDownloadlink3(), "vimeo.com")) {
                if (linkContains(chapterElementsModel.getDownloadlink1(), "https://vimeo.com") ||
                        linkContains(chapterElementsModel.getDownloadlink2(), "https://vimeo.com") ||
                        linkContains(chapterElementsModel.getDownloadlink3(), "https://vimeo.com")) {
                    // The id comes from the first usable link in the order 1, 2, 3, which need not
                    // be the link that matched the host check.
                    if (chapterElementsModel.getDownloadlink1() != null && !chapterElementsModel.getDownloadlink1().isEmpty() && !chapterElementsModel.getDownloadlink1().equalsIgnoreCase("null")) {
                        vimeoId = getJWPlayerLink(chapterElementsModel.getDownloadlink1());
                    } else {
                        if (chapterElementsModel.getDownloadlink2() != null && !chapterElementsModel.getDownloadlink2().isEmpty() && !chapterElementsModel.getDownloadlink2().equalsIgnoreCase("null")) {
                            vimeoId = getJWPlayerLink(chapterElementsModel.getDownloadlink2());
                        } else {
                            if (chapterElementsModel.getDownloadlink3() != null && !chapterElementsModel.getDownloadlink3().isEmpty() && !chapterElementsModel.getDownloadlink3().equalsIgnoreCase("null")) {
                                vimeoId = getJWPlayerLink(chapterElementsModel.getDownloadlink3());
                            }
                        }

                    }
                    // An empty id means no Vimeo id could be derived. In that case the error
                    // layout is shown and the loader hidden here, and the callback is never
                    // called.
                    if (!vimeoId.isEmpty()) {
                        errorLayout.setVisibility(View.GONE);
                        // MediaExtractionTask receives the API URL. Its success listener gets
                        // links keyed by video height plus a thumbnail.
                        new MediaExtractionTask(new ExtractorListener() {
                            @Override
                            public void onExtractorSuccess(int pos, HashMap<Integer, String> downloadLinks, String vimeoPic) {
                                HashMap<String, String> newDownloadLinkMap = new HashMap<>();
                                if (downloadLinks.get(240) != null && !downloadLinks.get(240).isEmpty() && !downloadLinks.get(240).equalsIgnoreCase("null")) {
                                    newDownloadLinkMap.put("downloadLink1", downloadLinks.get(240));
                                    newDownloadLinkMap.put("downloadLink2", downloadLinks.get(360));
                                    newDownloadLinkMap.put("downloadLink3", downloadLinks.get(540));
                                    // Writes the links into the passed model itself, which is
                                    // mParam2 when called from init, so the fragment's own model
                                    // now holds the extracted links.
                                    chapterElementsModel.setDownloadlink1(downloadLinks.get(240));
                                    chapterElementsModel.setDownloadlink2(downloadLinks.get(360));
                                    chapterElementsModel.setDownloadlink3(downloadLinks.get(540));
                                } else {
                                    newDownloadLinkMap.put("downloadLink1", downloadLinks.get(360));
                                    newDownloadLinkMap.put("downloadLink2", downloadLinks.get(360));
                                    newDownloadLinkMap.put("downloadLink3", downloadLinks.get(540));
                                    chapterElementsModel.setDownloadlink1(downloadLinks.get(360));
                                    chapterElementsModel.setDownloadlink2(downloadLinks.get(360));
                                    chapterElementsModel.setDownloadlink3(downloadLinks.get(540));
                                }
                                chapterElementsModel.setVideoThumbnail(vimeoPic);
                                // The field is set before the callback so that a later onClick
                                // passes the updated model.
                                updatedElementModel = chapterElementsModel;
                                // The field gets its own map holding the same entries as the one
                                // passed to the callback.
                                DownloadVideoBSFragment.this.downloadLinkMap = new HashMap<>();
                                DownloadVideoBSFragment.this.downloadLinkMap.putAll(newDownloadLinkMap);
                                callback.onLinksReady(chapterElementsModel, newDownloadLinkMap);
                            }

                            @Override
                            public void onExtractorError(int pos, String reason) {
                                // The extractor's reason is dropped. The listener receives a bare
                                // Exception and the model with its original links.
                                callback.onError(chapterElementsModel, new Exception());
                            }
                        }).execute(vimeoId);
                    } else {
                        errorLayout.setVisibility(View.VISIBLE);
                        downloadLinkLoaderLayout.setVisibility(View.GONE);
                    }

                } else if (linkContains(chapterElementsModel.getDownloadlink1(), "https://player.vimeo.com") ||
                        linkContains(chapterElementsModel.getDownloadlink2(), "https://player.vimeo.com") ||
                        linkContains(chapterElementsModel.getDownloadlink3(), "https://player.vimeo.com")) {

                    Pattern externalVideoPattern;
                    if (chapterElementsModel.getDownloadlink1() != null && !chapterElementsModel.getDownloadlink1().isEmpty() && !chapterElementsModel.getDownloadlink1().equalsIgnoreCase("null")
                            && !chapterElementsModel.getDownloadlink1().contains("https://player.vimeo.com/play")) {
                        try {
                            String url = chapterElementsModel.getDownloadlink1();
                            if (url.contains("player.vimeo.com/video")) {
                                int jwRandomIndex = url.lastIndexOf("/");
                                vimeoId = "https://api.vimeo.com/videos/" + url.substring(jwRandomIndex + 1);
                            } else {
                                // Other player URLs are searched for an "external" segment. ".hd"
                                // is checked before ".sd", so a URL containing both uses the hd
                                // pattern.
                                externalVideoPattern = null;
                                if (url.contains(".hd")) {
                                    externalVideoPattern = Pattern.compile("external(.*?).hd");
                                } else if (url.contains(".sd")) {
                                    externalVideoPattern = Pattern.compile("external(.*?).sd");
                                }
                                if (externalVideoPattern != null) {
                                    Matcher matcher = externalVideoPattern.matcher(url);
                                    // If neither suffix is present or nothing matches, vimeoId
                                    // stays "" and the error branch below runs.
                                    if (matcher.find()) {
                                        String Matchedurl = matcher.group(1);
                                        vimeoId = "https://api.vimeo.com/videos/" + Matchedurl.replace("/", "");
                                    }

                                }
                            }

                            if (!vimeoId.isEmpty()) {
                                errorLayout.setVisibility(View.GONE);
                                // Uses the same height-to-slot mapping, model update and field
                                // copy as the page-link branch.
                                new MediaExtractionTask(new ExtractorListener() {
                                    @Override
                                    public void onExtractorSuccess(int pos, HashMap<Integer, String> downloadLinks, String vimeoPic) {
                                        HashMap<String, String> newDownloadLinkMap = new HashMap<>();
                                        if (downloadLinks.get(240) != null && !downloadLinks.get(240).isEmpty() && !downloadLinks.get(240).equalsIgnoreCase("null")) {
                                            newDownloadLinkMap.put("downloadLink1", downloadLinks.get(240));
                                            newDownloadLinkMap.put("downloadLink2", downloadLinks.get(360));
                                            newDownloadLinkMap.put("downloadLink3", downloadLinks.get(540));
                                            chapterElementsModel.setDownloadlink1(downloadLinks.get(240));
                                            chapterElementsModel.setDownloadlink2(downloadLinks.get(360));
                                            chapterElementsModel.setDownloadlink3(downloadLinks.get(540));
                                        } else {
                                            newDownloadLinkMap.put("downloadLink1", downloadLinks.get(360));
                                            newDownloadLinkMap.put("downloadLink2", downloadLinks.get(360));
                                            newDownloadLinkMap.put("downloadLink3", downloadLinks.get(540));
                                            chapterElementsModel.setDownloadlink1(downloadLinks.get(360));
                                            chapterElementsModel.setDownloadlink2(downloadLinks.get(360));
                                            chapterElementsModel.setDownloadlink3(downloadLinks.get(540));
                                        }
                                        chapterElementsModel.setVideoThumbnail(vimeoPic);
                                        updatedElementModel = chapterElementsModel;
                                        DownloadVideoBSFragment.this.downloadLinkMap = new HashMap<>();
                                        DownloadVideoBSFragment.this.downloadLinkMap.putAll(newDownloadLinkMap);
                                        callback.onLinksReady(chapterElementsModel, newDownloadLinkMap);
                                    }

                                    @Override
                                    public void onExtractorError(int pos, String reason) {
                                        callback.onError(chapterElementsModel, new Exception());
                                    }
                                }).execute(vimeoId);
                            } else {
                                errorLayout.setVisibility(View.VISIBLE);
                                downloadLinkLoaderLayout.setVisibility(View.GONE);
                            }

                        } catch (NullPointerException e) {
                            e.printStackTrace();

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    } else {
                        // Second candidate is link2, under the same usability and non-"play" rule,
                        // parsed the same way as link1.
                        if (chapterElementsModel.getDownloadlink2() != null && !chapterElementsModel.getDownloadlink2().isEmpty() && !chapterElementsModel.getDownloadlink2().equalsIgnoreCase("null")
                                && !chapterElementsModel.getDownloadlink2().contains("https://player.vimeo.com/play")) {
                            try {
                                String url = chapterElementsModel.getDownloadlink2();
                                if (url.contains("player.vimeo.com/video")) {
                                    int jwRandomIndex = url.lastIndexOf("/");
                                    vimeoId = "https://api.vimeo.com/videos/" + url.substring(jwRandomIndex + 1);
                                } else {
                                    externalVideoPattern = null;
                                    if (url.contains(".hd")) {
                                        externalVideoPattern = Pattern.compile("external(.*?).hd");
                                    } else if (url.contains(".sd")) {
                                        externalVideoPattern = Pattern.compile("external(.*?).sd");
                                    }
                                    if (externalVideoPattern != null) {
                                        Matcher matcher = externalVideoPattern.matcher(url);
                                        if (matcher.find()) {
                                            String Matchedurl = matcher.group(1);
                                            vimeoId = "https://api.vimeo.com/videos/" + Matchedurl.replace("/", "");
                                        }

                                    }
                                }

                                if (!vimeoId.isEmpty()) {
                                    errorLayout.setVisibility(View.GONE);
                                    // Uses the same height-to-slot mapping as the other extraction
                                    // listeners; slot 1 falls back to 360 without a 240 link.
                                    new MediaExtractionTask(new ExtractorListener() {
                                        @Override
                                        public void onExtractorSuccess(int pos, HashMap<Integer, String> downloadLinks, String vimeoPic) {
                                            HashMap<String, String> newDownloadLinkMap = new HashMap<>();
                                            if (downloadLinks.get(240) != null && !downloadLinks.get(240).isEmpty() && !downloadLinks.get(240).equalsIgnoreCase("null")) {
                                                newDownloadLinkMap.put("downloadLink1", downloadLinks.get(240));
                                                newDownloadLinkMap.put("downloadLink2", downloadLinks.get(360));
                                                newDownloadLinkMap.put("downloadLink3", downloadLinks.get(540));
                                                chapterElementsModel.setDownloadlink1(downloadLinks.get(240));
                                                chapterElementsModel.setDownloadlink2(downloadLinks.get(360));
                                                chapterElementsModel.setDownloadlink3(downloadLinks.get(540));
                                            } else {
                                                newDownloadLinkMap.put("downloadLink1", downloadLinks.get(360));
                                                newDownloadLinkMap.put("downloadLink2", downloadLinks.get(360));
                                                newDownloadLinkMap.put("downloadLink3", downloadLinks.get(540));
                                                chapterElementsModel.setDownloadlink1(downloadLinks.get(360));
                                                chapterElementsModel.setDownloadlink2(downloadLinks.get(360));
                                                chapterElementsModel.setDownloadlink3(downloadLinks.get(540));
                                            }
                                            chapterElementsModel.setVideoThumbnail(vimeoPic);
                                            updatedElementModel = chapterElementsModel;
                                            DownloadVideoBSFragment.this.downloadLinkMap = new HashMap<>();
                                            DownloadVideoBSFragment.this.downloadLinkMap.putAll(newDownloadLinkMap);
                                            callback.onLinksReady(chapterElementsModel, newDownloadLinkMap);
                                        }

                                        @Override
                                        public void onExtractorError(int pos, String reason) {
                                            // As in the other branches, the model keeps its
                                            // original links when extraction fails.
                                            callback.onError(chapterElementsModel, new Exception());
                                        }
                                    }).execute(vimeoId);
                                } else {
                                    errorLayout.setVisibility(View.VISIBLE);
                                    downloadLinkLoaderLayout.setVisibility(View.GONE);
                                }

                            } catch (NullPointerException e) {
                                e.printStackTrace();

                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        } else {
                            // Third candidate is link3, under the same rule.
                            if (chapterElementsModel.getDownloadlink3() != null && !chapterElementsModel.getDownloadlink3().isEmpty() && !chapterElementsModel.getDownloadlink3().equalsIgnoreCase("null")
                                    && !chapterElementsModel.getDownloadlink3().contains("https://player.vimeo.com/play")) {
                                try {
                                    String url = chapterElementsModel.getDownloadlink3();
                                    if (url.contains("player.vimeo.com/video")) {
                                        int jwRandomIndex = url.lastIndexOf("/");
                                        vimeoId = "https://api.vimeo.com/videos/" + url.substring(jwRandomIndex + 1);
                                    } else {
                                        externalVideoPattern = null;
                                        if (url.contains(".hd")) {
                                            externalVideoPattern = Pattern.compile("external(.*?).hd");
                                        } else if (url.contains(".sd")) {
                                            externalVideoPattern = Pattern.compile("external(.*?).sd");
                                        }
                                        if (externalVideoPattern != null) {
                                            Matcher matcher = externalVideoPattern.matcher(url);
                                            if (matcher.find()) {
                                                String Matchedurl = matcher.group(1);
                                                vimeoId = "https://api.vimeo.com/videos/" + Matchedurl.replace("/", "");
                                            }

                                        }
                                    }

                                    if (!vimeoId.isEmpty()) {
                                        errorLayout.setVisibility(View.GONE);
                                        // Uses the same extraction and mapping as the link1 and
                                        // link2 branches.
                                        new MediaExtractionTask(new ExtractorListener() {
                                            @Override
                                            public void onExtractorSuccess(int pos, HashMap<Integer, String> downloadLinks, String vimeoPic) {
                                                HashMap<String, String> newDownloadLinkMap = new HashMap<>();
                                                if (downloadLinks.get(240) != null && !downloadLinks.get(240).isEmpty() && !downloadLinks.get(240).equalsIgnoreCase("null")) {
                                                    newDownloadLinkMap.put("downloadLink1", downloadLinks.get(240));
                                                    newDownloadLinkMap.put("downloadLink2", downloadLinks.get(360));
                                                    newDownloadLinkMap.put("downloadLink3", downloadLinks.get(540));
                                                    chapterElementsModel.setDownloadlink1(downloadLinks.get(240));
                                                    chapterElementsModel.setDownloadlink2(downloadLinks.get(360));
                                                    chapterElementsModel.setDownloadlink3(downloadLinks.get(540));
                                                } else {
                                                    newDownloadLinkMap.put("downloadLink1", downloadLinks.get(360));
                                                    newDownloadLinkMap.put("downloadLink2", downloadLinks.get(360));
                                                    newDownloadLinkMap.put("downloadLink3", downloadLinks.get(540));
                                                    chapterElementsModel.setDownloadlink1(downloadLinks.get(360));
                                                    chapterElementsModel.setDownloadlink2(downloadLinks.get(360));
                                                    chapterElementsModel.setDownloadlink3(downloadLinks.get(540));
                                                }
                                                chapterElementsModel.setVideoThumbnail(vimeoPic);
                                                updatedElementModel = chapterElementsModel;
                                                DownloadVideoBSFragment.this.downloadLinkMap = new HashMap<>();
                                                DownloadVideoBSFragment.this.downloadLinkMap.putAll(newDownloadLinkMap);
                                                callback.onLinksReady(chapterElementsModel, newDownloadLinkMap);
                                            }

                                            @Override
                                            public void onExtractorError(int pos, String reason) {
                                                callback.onError(chapterElementsModel, new Exception());
                                            }
                                        }).execute(vimeoId);
                                    } else {
                                        errorLayout.setVisibility(View.VISIBLE);
                                        downloadLinkLoaderLayout.setVisibility(View.GONE);
                                    }

                                } catch (NullPointerException e) {
                                    e.printStackTrace();

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            } else {
                                // No usable non-"play" player link remains, so the three links are
                                // reported unchanged. onLinksReady then shows a button only for
                                // those that are non-empty and not "null".
                                downloadLinkMap.put("downloadLink1", chapterElementsModel.getDownloadlink1());
                                downloadLinkMap.put("downloadLink2", chapterElementsModel.getDownloadlink2());
                                downloadLinkMap.put("downloadLink3", chapterElementsModel.getDownloadlink3());
                                updatedElementModel = chapterElementsModel;
                                // The field gets a copy of the local map before the callback runs.
                                this.downloadLinkMap = new HashMap<>();
                                this.downloadLinkMap.putAll(downloadLinkMap);
                                callback.onLinksReady(chapterElementsModel, downloadLinkMap);

                            }
                        }
                    }
                }
            } else {
                // Links without "vimeo.com" are reported unchanged. The callback runs inside this
                // call, so the buttons are decided before init returns.
                downloadLinkMap.put("downloadLink1", chapterElementsModel.getDownloadlink1());
                downloadLinkMap.put("downloadLink2", chapterElementsModel.getDownloadlink2());
                downloadLinkMap.put("downloadLink3", chapterElementsModel.getDownloadlink3());
                updatedElementModel = chapterElementsModel;
                this.downloadLinkMap = new HashMap<>();
                this.downloadLinkMap.putAll(downloadLinkMap);
                callback.onLinksReady(chapterElementsModel, downloadLinkMap);
            }
        } catch (Exception e) {
            // Exceptions on any path are only printed and the callback is not invoked, so the
            // loader stays visible unless a branch changed it first.
            e.printStackTrace();
        }

    }

    /**
     * Stores the click receiver and returns this, so it can be chained onto newInstance.
     */
    public DownloadVideoBSFragment setOnDownloadClickListener(ChapterCallback onDownloadClickListener) {
        this.onDownloadClickListener = onDownloadClickListener;
        return this;
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the view id. Each button passes its slot's link from downloadLinkMap
        // together with updatedElementModel, which relies on a ready-links path having already set
        // both fields.
        switch (v.getId()) {
            case R.id.btnLow:
                // Low passes downloadLink1, which after extraction is the 240 link or, if there is
                // none, the 360 link.
                onDownloadClickListener.onChapterLoaded(downloadLinkMap.get("downloadLink1"), updatedElementModel);
                break;
            case R.id.btnMedium:
                // Medium passes downloadLink2, which after extraction is always the 360 entry.
                onDownloadClickListener.onChapterLoaded(downloadLinkMap.get("downloadLink2"), updatedElementModel);
                break;
            case R.id.btnHigh:
                // High passes downloadLink3, which after extraction is the 540 entry.
                onDownloadClickListener.onChapterLoaded(downloadLinkMap.get("downloadLink3"), updatedElementModel);
                break;
        }
    }


}
