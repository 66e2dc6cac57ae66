package unnamed;

/**
 * Base class of the form and list screens; they share everything of BaseFragment.
 */
public abstract class BaseFormFragment extends BaseFragment {
}
