package androidx.databinding;

/**
 * Written by hand in place of what the data binding compiler generates (it does not run in this
 * build). The app declares no binding adapters that need a component, so it has no members.
 */
public interface DataBindingComponent {
}
