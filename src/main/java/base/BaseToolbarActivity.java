package base;

/**
 * A BaseActivity whose layout carries its own toolbar; the subclass finds it and makes it the
 * action bar with setSupportActionBar (the app theme has no window action bar).
 */
public class BaseToolbarActivity extends BaseActivity {
}
