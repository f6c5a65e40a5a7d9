/*
 * Stand-in for the MaterialIntroScreen library (agency.tango.materialintroscreen), which no
 * registry serves here. One slide of a MaterialIntroActivity: a Fragment whose view the subclass
 * creates, with the colours the screen takes while it shows and whether the user may go past it.
 * Only the members the app overrides are written.
 */
package agency.tango.materialintroscreen;

import androidx.fragment.app.Fragment;

public class SlideFragment extends Fragment {

    /** Colour resource of the screen's background while this slide shows. */
    public int backgroundColor() {
        return android.R.color.white;
    }

    /** Colour resource of the buttons and page dots while this slide shows. */
    public int buttonsColor() {
        return android.R.color.black;
    }

    /** Whether the user may go on to the next slide (or finish, on the last one). */
    public boolean canMoveFurther() {
        return true;
    }

    /** Shown when the user tries to go on while canMoveFurther() is false. */
    public String cantMoveFurtherErrorMessage() {
        return "Please complete this step to continue";
    }
}
