package com.mellevo.wonderpublish;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

/**
 * The page a web view was last given, run as the device's WebView runs it: Robolectric's WebView keeps
 * the page but runs none of its script. The page's scripts run in Rhino, with the JavaScript interfaces
 * the app added to the web view, on the page's document held by jsoup, which offers what the app's pages
 * use (getElementById with innerHTML, querySelector, body). A click taps what the user sees: the label
 * of a radio button checks it, and an element's onclick runs.
 */
public final class WebPage {

    private static final String DOCUMENT = "var window = this;\n"
            + "var document = { body: {},\n"
            + "    getElementById: function (id) { var e = page.element('#' + id);\n"
            + "        return e && { get innerHTML() { return e.html(); }, set innerHTML(v) { e.html(String(v)); } }; },\n"
            + "    querySelector: function (css) { var e = page.element(css.replace(':checked', '[checked]')); return e && { value: e.val() }; } };\n";

    private final Document document;
    private final Scriptable scope;

    public WebPage(WebView view) {
        document = Jsoup.parse(shadowOf(view).getLastLoadDataWithBaseURL().data);
        Context cx = enter();
        try {
            scope = cx.initStandardObjects();
            ScriptableObject.putProperty(scope, "page", Context.javaToJS(this, scope));
            Map<String, Object> interfaces = ReflectionHelpers.getField(shadowOf(view), "javascriptInterfaces");
            interfaces.forEach((name, bridge) -> ScriptableObject.putProperty(scope, name, Context.javaToJS(bridge, scope)));
            run(DOCUMENT);
            for (Element script : document.select("script")) run(script.data());
        } finally {
            Context.exit();
        }
    }

    /** The first element of the page the CSS selector picks, or null (the page's document asks). */
    public Element element(String css) {
        return document.selectFirst(css);
    }

    /**
     * Taps the element that shows the last text; given two texts, the one nearest to the element that
     * shows (in part) the first, as in the same question.
     */
    public void click(String... texts) {
        Element at = texts.length > 1 ? shows(document.body(), texts[0], false) : document.body();
        Element target = null;
        while (at != null && (target = shows(at, texts[texts.length - 1], true)) == null) at = at.parent();
        if (target == null) throw new AssertionError("the page shows no " + String.join(" / ", texts));
        Element radio = target.selectFirst("input[type=radio]");
        if (radio != null) {
            document.select("input[name=" + radio.attr("name") + "]").removeAttr("checked");
            radio.attr("checked", "checked");
        }
        if (target.hasAttr("onclick")) {
            enter();
            try {
                run("(function () {" + target.attr("onclick") + "\n})()");
            } finally {
                Context.exit();
            }
        }
    }

    /** Clicks as click does on the activity's page, lets the app run, and follows the activity it starts, as AppHost.click. */
    public Activity click(Activity activity, String... texts) throws Exception {
        click(texts);
        AppHost.run(2000);
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null || next.getComponent() == null ? activity : AppHost.follow(next);
    }

    /** The page's text as shown. */
    public String text() {
        return document.body().text();
    }

    private static Element shows(Element in, String text, boolean whole) {
        for (Element e : in.getAllElements()) {
            if (whole ? e.ownText().trim().equals(text) : e.ownText().contains(text)) return e;
        }
        return null;
    }

    private static Context enter() {
        Context cx = Context.enter();
        cx.setOptimizationLevel(-1);
        cx.setLanguageVersion(Context.VERSION_ES6);
        cx.getWrapFactory().setJavaPrimitiveWrap(false);
        return cx;
    }

    private void run(String script) {
        Context.getCurrentContext().evaluateString(scope, script, "page", 1, null);
    }
}
