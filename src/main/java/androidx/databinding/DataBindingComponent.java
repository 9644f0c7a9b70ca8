package androidx.databinding;

// The app's binding component (written by hand in the shape data binding generates; no adapter needs an instance).
public interface DataBindingComponent {
}
