/*
 * Runs the project screen: a collapsing app bar header, a navigation drawer and a bottom sheet
 * whose tabs (chat, docs and an optional meet tab) sit over the workflow and chat fragments.
 * onCreate finds the views and sets up the receivers, view models, listeners and insets handling,
 * then shows the project, either from a surviving view model or by loading the UserBinderVO intent
 * extra. When projectState turns COMPLETED, showProject builds or reuses the fragments, rebuilds
 * the tabs and registers the activity as the view model's view. ChatView callbacks such as
 * updateUI, onMembersUpdated and onUnreadCountUpdated then refresh the header, badges and menu.
 * The app bar offset listener and the insets callback update the shared scrimVisible and
 * systemInsets fields, which the toolbar tint and toast placement read.
 */
package app.placeholder

import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.graphics.LightingColorFilter
import android.graphics.Point
import android.graphics.drawable.LayerDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.text.TextUtils
import android.util.Size
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.view.WindowInsets
import android.widget.Button
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.graphics.Insets
import androidx.core.view.MenuCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.res.AppRegistry
import app.res.ColorRes
import app.res.DimenRes
import app.res.DrawableIds
import app.res.FeatureConfig
import app.res.LayoutRes
import app.res.MenuRes
import app.res.MepClientInternal
import app.res.StringRes
import app.res.ViewIds2
import base.BaseActivity
import app.binder.presenter.BinderFragment
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.color.MaterialColors
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.elevation.SurfaceColors
import com.google.android.material.navigation.NavigationView
import com.google.android.material.tabs.TabLayout
import com.belrazo.binder.ui.common.MXStackActivity
import com.belrazo.binder.ui.common.Navigator
import com.belrazo.binder.ui.common.ProgressHelper
import com.belrazo.binder.ui.freemium.memberlist.WorkspaceMembersActivity
import com.belrazo.binder.ui.properties.WorkspacePropsActivity
import com.belrazo.binder.ui.util.FragmentNavigator as UIHelper
import com.belrazo.binder.ui.vo.BinderObjectVO
import com.belrazo.binder.ui.vo.UserBinderVO
import com.belrazo.binder.ui.wsvariables.WorkspaceVariablesActivity
import com.belrazo.mepsdk.domain.OpenChat
import com.belrazo.mepsdk.domain.OpenChatSetting
import com.belrazo.mepsdk.profile.ProfileDetailsActivity
import com.belrazo.mepsdk.widget.MXCoverView
import com.belrazo.mepsdk.widget.ParticipantViewBinder
import com.belrazo.util.Log
import app.workspace.MepCoreManager
import app.event.BusEvent
import livechat.MepClientDelegate
import insets.DeferringInsetsCallback
import insets.InsetsUtils
import app.interactor.MyProfileInteractorImpl
import app.interactor.PresenceInteractor
import app.meets.MeetListViewModel
import app.model2.Board
import app.model2.BoardUser
import app.model2.UserBinder
import org.greenrobot.eventbus.EventBus
import parcel.ParcelUtil
import common.ResourceUtils as ResourceUtil
import resource.Resource
import app.util2.BinderUtil
import app.util2.RedDotDrawable
import app.util2.ToastUtil
import app.util2.WorkflowUtil
import app.workflow.ChatView
import app.workflow.WorkflowFragment
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Open base screen: subclasses fill in the empty hooks (prepareLayout, setupDrawerForNewUi,
 * onProjectLoaded, onProjectUpdated, onWindowInsetsApplied) and reach the views through the
 * protected accessors.
 */
open class ProjectActivity :
  BaseActivity(),
  ChatView,
  TabLayout.OnTabSelectedListener {
  private lateinit var viewModel: ProjectViewModel
  private lateinit var appBarLayout: AppBarLayout
  private lateinit var toolbarLayout: CollapsingToolbarLayout
  private lateinit var drawerLayout: DrawerLayout
  private lateinit var navigationDrawer: NavigationView
  private lateinit var wsContainer: View
  private lateinit var emptyViewStub: ViewStub
  private lateinit var tabs: TabLayout
  private lateinit var bsBehavior: BottomSheetBehavior<View>
  private lateinit var toolbar: MaterialToolbar
  private var actionButton: Button? = null
  private lateinit var mToolbarWorkspaceTitle: AppCompatTextView
  private lateinit var mToolbarWorkspaceSubtitle: AppCompatTextView
  private lateinit var mToolbarWorkspaceCover: MXCoverView
  private var infoLayout: ConstraintLayout? = null
  private lateinit var headerView: View
  private lateinit var headerViewHelper: ProjectHeaderViewHelper
  private lateinit var actionBarDrawerToggle: ActionBarDrawerToggle
  private lateinit var badgeNavigationDrawable: RedDotDrawable

  private lateinit var bottomDrawer: View

  /**
   * Both fragments stay null until showProject finds them in the fragment manager or creates them
   * for a project.
   */
  private var workflowFragment: WorkflowFragment? = null
  private var chatFragment: BinderFragment? = null

  /**
   * Last system bar insets taken from the insets callback, and null before the first dispatch;
   * used to skip repeated dispatches and read by adjustAppBarLayout and getBottomInset.
   */
  private var systemInsets: Insets? = null

  /**
   * Resolved lazily from the toolbar's theme, so it is first read after the toolbar field has been
   * assigned.
   */
  private val toolbarIconColor: Int by lazy {
    MaterialColors.getColor(
      toolbar,
      ColorRes.colorToolbarIcon,
    )
  }

  private lateinit var meetListViewModel: MeetListViewModel
  /**
   * Last scrim state passed to notifyScrimVisibilityChange; the offset listener compares against
   * it so the toolbar is retinted only on a change.
   */
  private var scrimVisible: Boolean = false

  /**
   * 72dp in pixels, the tab height used for the peek height before the tabs have been measured.
   */
  private val minPeekHeight: Int by lazy { UIHelper.dp2px(this, 72f) }
  /**
   * Replaced in onCreate by the intent's feed id, which may be null; sendPendingFeed sets it back
   * to empty after sending.
   */
  private var pendingFeedId: String? = ""

  /**
   * Null while the meet tab is not shown; chatTab and docsTab are assigned only in addDefaultTabs,
   * so refreshChatBadge needs a tab reset to have run first.
   */
  private var meetTab: TabLayout.Tab? = null
  private lateinit var chatTab: TabLayout.Tab
  private lateinit var docsTab: TabLayout.Tab

  /**
   * A missing count extra is read as 0.
   */
  private val unreadCountReceiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
      if (ACTION_UNREAD_COUNT_UPDATED == intent.action) {
        updateUnreadBadge(
          intent.getIntExtra(
            EXTRA_UNREAD_COUNT,
            0,
          ),
        )
      }
    }
  }

  /**
   * The toast text depends on whether the loaded project is a conversation, and the toast is
   * lifted by getBottomInset so it clears the sheet.
   */
  private val unarchivedTextReceiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
      if (ACTION_SHOW_UNARCHIVED_TEXT == intent.action) {
        ToastUtil.showAbove(
          window.decorView,
          if (viewModel.project?.isConversation == true) StringRes.conversation_unarchived else StringRes.workspace_unarchived,
          -1,
          getBottomInset(),
        )
      }
    }
  }

  /**
   * On collapse the sheet hides the keyboard, lets the app bar scroll again, refreshes the chat
   * badge and rebuilds the tabs, which leaves none selected. On expand it pins the app bar and
   * selects a tab.
   */
  private val bottomSheetCallback = object : BottomSheetBehavior.BottomSheetCallback() {
    override fun onStateChanged(bottomSheet: View, newState: Int) {
      when (newState) {
        BottomSheetBehavior.STATE_COLLAPSED -> {
          UIHelper.hideKeyboard(
            this@ProjectActivity,
          )

          // re-enable the app bar scrolling.
          enableScrolling(true)

          refreshChatBadge()

          // refresh the tabs.
          resetTabSelection()
        }

        BottomSheetBehavior.STATE_EXPANDED -> {
          enableScrolling(false)

          // reselect the tab.
          if (viewModel.selectedTab != -1) {
            // selectedTab holds the position stored by onTabSelected, and -1 means none. Selecting
            // here calls onTabSelected again, which sees the sheet already expanded and does not
            // set the state.
            tabs.selectTab(tabs.getTabAt(viewModel.selectedTab))
          } else {
            if (tabs.selectedTabPosition == -1) {
              tabs.selectTab(tabs.getTabAt(0))
            }
          }
        }
      }
    }

    override fun onSlide(bottomSheet: View, slideOffset: Float) {
    }
  }

  /**
   * Kept in a field so onDetachedFromWindow can remove the same listener instance.
   */
  private val offsetChangedListener: AppBarLayout.OnOffsetChangedListener =
    AppBarLayout.OnOffsetChangedListener { appBarLayout, verticalOffset ->
      onAppBarOffsetChanged(this, appBarLayout, verticalOffset)
    }

  /**
   * Registered during construction because the Activity Result API requires registration before
   * the activity reaches STARTED.
   */
  private val activityResultLauncher: ActivityResultLauncher<Intent> =
    registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
      handleActivityResult(result)
    }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Edge-to-edge: the insets callback below pads the views itself.
    WindowCompat.setDecorFitsSystemWindows(window, false)
    super.setContentView(LayoutRes.activity_project)

    // The stub is set before prepareLayout so that an override of prepareLayout can use
    // getEmptyViewStub.
    setEmptyViewStub(findViewById(ViewIds2.empty_view_stub))
    prepareLayout()

    // Both local receivers are unregistered in onDestroy.
    val filter: IntentFilter = IntentFilter(ACTION_UNREAD_COUNT_UPDATED)
    LocalBroadcastManager.getInstance(
      this,
    ).registerReceiver(unreadCountReceiver, filter)

    val unarchivedFilter = IntentFilter(ACTION_SHOW_UNARCHIVED_TEXT)
    LocalBroadcastManager.getInstance(
      this,
    ).registerReceiver(unarchivedTextReceiver, unarchivedFilter)
    // The view model must be set before observing. Only COMPLETED shows the project; any other
    // status is logged and ignored.
    setViewModel(ViewModelProvider(this).get(ProjectViewModel::class.java))
    viewModel.projectState.observe(this) { resource ->
      if (resource.status == Resource.ResourceStatus.COMPLETED) {
        showProject(resource.data)
      } else {
        Log.d(
          TAG,
          "onCreate: ignore it!",
        )
      }
    }
    // The meet badge follows the meet unread count, and each of the three meet observers refreshes
    // the meet list when its resource completes.
    meetListViewModel = ViewModelProvider(this).get(MeetListViewModel::class.java)

    meetListViewModel.getUnreadCount().observe(this) { count -> showMeetBadge(count) }
    meetListViewModel.getMeetListState().observe(
      this,
      ProjectListObserver(meetListViewModel),
    )
    meetListViewModel.getMeetInfoState().observe(
      this,
      ProjectInfoObserver(meetListViewModel),
    )
    meetListViewModel.getMeetStatusState().observe(
      this,
      ProjectStatusObserver(meetListViewModel),
    )

    setDrawerLayout(findViewById(ViewIds2.drawer))
    Log.d(TAG, "onCreate: set LOCK_MODE_LOCKED_CLOSED")
    // The drawer starts locked closed, so a swipe does not open it.
    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)

    navigationDrawer = findViewById(ViewIds2.navigation_drawer)

    setAppBarLayout(findViewById(ViewIds2.app_bar))

    toolbarLayout = findViewById(ViewIds2.toolbar_layout)
    toolbarLayout.setContentScrimColor(
      SurfaceColors.SURFACE_2.getColor(this),
    )

    // Replaces the app bar's behavior with one that refuses drag gestures while the view model
    // reports compact mode.
    val behavior = AppBarLayout.Behavior()
    behavior.setDragCallback(
      object : AppBarLayout.Behavior.DragCallback() {
        override fun canDrag(appBarLayout: AppBarLayout): Boolean {
          return !viewModel.isCompactMode()
        }
      },
    )
    (appBarLayout.layoutParams as CoordinatorLayout.LayoutParams).behavior = behavior

    toolbar = findViewById(ViewIds2.ws_toolbar)
    // The toolbar becomes the action bar before ActionBarDrawerToggle is bound to it.
    super.setSupportActionBar(toolbar)

    supportActionBar?.let { ab ->
      ab.setDisplayHomeAsUpEnabled(true)
      ab.setDisplayShowHomeEnabled(true)
    }

    actionBarDrawerToggle = ActionBarDrawerToggle(
      this,
      drawerLayout,
      toolbar,
      StringRes.drawer_toggle,
      StringRes.drawer_toggle,
    )
    drawerLayout.addDrawerListener(actionBarDrawerToggle)

    // The red-dot menu icon becomes the toggle's up indicator; updateUnreadBadge switches its dot.
    badgeNavigationDrawable = RedDotDrawable(this, DrawableIds.ic_menu)
    actionBarDrawerToggle.setHomeAsUpIndicator(
      badgeNavigationDrawable,
    )

    headerView = findViewById(ViewIds2.header)
    val topView: ViewGroup = findViewById(ViewIds2.top_view)
    // Clicks on the header's member area open the member list.
    headerViewHelper = ProjectHeaderViewHelper(
      this,
      topView,
      View.OnClickListener { onMemberListClick(it) },
    )

    appBarLayout.addOnOffsetChangedListener(offsetChangedListener)

    setBottomDrawerView(findViewById(ViewIds2.bottom_drawer))
    // Needs setBottomDrawerView to have run, since bottomDrawer is lateinit.
    bsBehavior = BottomSheetBehavior.from<View>(bottomDrawer)
    bsBehavior.addBottomSheetCallback(bottomSheetCallback)

    tabs = findViewById(ViewIds2.tabs)
    tabs.addOnTabSelectedListener(this)

    wsContainer = findViewById(ViewIds2.ws_container)
    val navigatorHost = findViewById<View>(ViewIds2.bottom_space)

    // System bars are passed as persistent types and the IME as deferred types, and the lambda
    // receives the resulting Insets.
    val consumeInsets = InsetsUtils.shouldConsume(drawerLayout)
    val persistentTypes = WindowInsetsCompat.Type.systemBars()
    val deferredTypes = WindowInsetsCompat.Type.ime()
    val applyInsets = DeferringInsetsCallback(consumeInsets, persistentTypes, deferredTypes) { v, windowInsets, insets ->
      Log.d(TAG, "onCreate: insets=$insets")
      // An unchanged dispatch is consumed without touching the layout.
      if (systemInsets == insets) {
        Log.d(
          TAG,
          "onCreate: window insets not changed, ignore it.",
        )
        WindowInsetsCompat.CONSUMED
      } else {
        // Assigned first because adjustAppBarLayout and getBottomInset read systemInsets.
        systemInsets = insets
        adjustAppBarLayout()
        val drawer = getBottomDrawerView()
        drawer.setPadding(
          drawer.paddingLeft,
          drawer.paddingTop,
          drawer.paddingRight,
          insets.bottom,
        )
        // On API 30 and later the sheet's maximum height is the window height minus the top and
        // bottom display cutout. For example, 2400 px bounds with an 80 px top cutout give 2320.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
          val metrics = windowManager.currentWindowMetrics
          val cutout = metrics.windowInsets.getInsetsIgnoringVisibility(WindowInsets.Type.displayCutout())
          val horizontalCutout = cutout.right + cutout.left
          val verticalCutout = cutout.top + cutout.bottom
          val bounds = metrics.bounds
          val height = Size(bounds.width() - horizontalCutout, bounds.height() - verticalCutout).height
          bsBehavior.setMaxHeight(height)
        } else {
          // Before API 30, when the usable display height differs from the real height, the real
          // height minus the status bar is used. For example, real 2400, usable 2274 and a 63 px
          // status bar give 2337.
          var heightPixels = drawer.resources.displayMetrics.heightPixels
          val realSize = Point()
          drawer.display.getRealSize(realSize)
          val size = Point()
          drawer.display.getSize(size)
          if (size.y != realSize.y) {
            heightPixels = realSize.y - UIHelper.getStatusBarHeight(this)
          }
          bsBehavior.setMaxHeight(heightPixels)
        }
        wsContainer.setPadding(
          wsContainer.paddingLeft,
          wsContainer.paddingTop,
          wsContainer.paddingRight,
          insets.bottom,
        )
        // The navigation drawer is padded below the status bar and held above the bottom inset by
        // its margin.
        navigationDrawer.setPadding(
          navigationDrawer.paddingLeft,
          insets.top,
          navigationDrawer.paddingRight,
          navigationDrawer.paddingBottom,
        )
        val drawerParams = navigationDrawer.layoutParams as DrawerLayout.LayoutParams
        drawerParams.bottomMargin = insets.bottom
        navigationDrawer.layoutParams = drawerParams
        // Before the first layout, tabs.height is 0, so the 72dp minimum is used. For example, 144
        // px tabs, a 16 px top margin and an insets.bottom of 48 give 208.
        val tabHeight = if (tabs.height == 0) minPeekHeight else tabs.height
        bsBehavior.setPeekHeight(
          tabHeight + (tabs.layoutParams as ConstraintLayout.LayoutParams).topMargin + insets.bottom,
        )
        // navigatorHost grows by insets.bottom on top of bottom_space_height.
        navigatorHost.layoutParams.height =
          insets.bottom + resources.getDimensionPixelSize(DimenRes.bottom_space_height)
        // Subclass hook, called after this class has applied its own padding.
        onWindowInsetsApplied(v, windowInsets, insets)
        WindowInsetsCompat.CONSUMED
      }
    }
    // One callback serves both inset animations and plain dispatches, so keyboard animations and
    // static insets go through the same path.
    ViewCompat.setWindowInsetsAnimationCallback(
      drawerLayout,
      applyInsets,
    )
    ViewCompat.setOnApplyWindowInsetsListener(
      drawerLayout,
      applyInsets,
    )

    val toggle = actionBarDrawerToggle

    // In the new UI the badged drawer indicator is shown. Otherwise the toggle shows a back arrow
    // that finishes the activity.
    if (MepClientInternal.isNewUi()) {
      toggle.setDrawerIndicatorEnabled(true)
      setupDrawerForNewUi()
    } else {
      toggle.setDrawerIndicatorEnabled(false)
      toggle.setHomeAsUpIndicator(DrawableIds.ic_back)
      toggle.setToolbarNavigationClickListener { view ->
        onBackClick(
          view,
        )
      }
    }

    // Seeds the badge with the current count before any broadcast arrives.
    updateUnreadBadge(
      AppRegistry.getUnreadCount(),
    )

    actionButton = findViewById(ViewIds2.btn_account_settings)
    actionButton?.setOnClickListener { onAccountSettingsClick(it) }

    // After recreation a surviving view model still holds the project. onDestroy has reset
    // projectState to IDLE, so the observer will not show it again, and it is shown directly here.
    // Otherwise the project comes from the intent and arrives through projectState.
    if (savedInstanceState != null && viewModel.project != null) {
      viewModel.project?.let {
        showProject(it)
      }
    } else {
      // check the intent data.
      intent?.let { intent ->
        val vo = ParcelUtil.unwrap(
          intent.getParcelableExtra<Parcelable>("UserBinderVO"),
        ) as UserBinderVO?
        if (vo != null) {
          val project = vo.toUserBinder()
          viewModel.loadProject(project)
        }
      }
    }

    // A feed id that is neither empty nor "0" expands the sheet after 100 ms; the feed itself is
    // opened from onPostResume through sendPendingFeed.
    pendingFeedId = intent.getStringExtra(EXTRA_FEED_ID)
    if (!TextUtils.isEmpty(pendingFeedId) && pendingFeedId != "0") {
      val handler = Handler(Looper.getMainLooper())
      handler.postDelayed(
        { expandBottomSheet() },
        100,
      )
    }
  }

  /**
   * Empty hook for subclasses, called after the empty view stub is set and before the other views
   * are looked up.
   */
  open fun prepareLayout() {
  }

  /**
   * Empty hook, called only in the new UI mode, after the drawer indicator is enabled.
   */
  open fun setupDrawerForNewUi() {
  }

  private fun resetPlaceholder() {
  }

  /**
   * syncState redraws the toggle so the changed dot shows.
   */
  private fun updateUnreadBadge(count: Int) {
    badgeNavigationDrawable.setShowDot(count)
    actionBarDrawerToggle.syncState()
  }

  open fun onProjectLoaded(project: UserBinder) {
  }

  /**
   * bindViews runs first because the title, subtitle and cover fields it assigns are lateinit. The
   * sheet is collapsed and the header cleared, then the subclass hook runs and the header is
   * refreshed. Projects get the workflow and chat fragments and fresh tabs; anything else is
   * opened as a chat and updateUI runs. In both cases the activity is then registered as the view
   * model's view and the meet list refreshes.
   */
  private fun showProject(project: UserBinder) {
    Log.d(TAG, "showProject: ")
    bindViews()
    if (bsBehavior.getState() != BottomSheetBehavior.STATE_COLLAPSED) {
      bsBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED)
    }
    headerViewHelper.clear()

    onProjectLoaded(project)
    headerViewHelper.refresh()

    if (project.isProject()) {
      // Both fragments get every intent extra, the flags set here and the project wrapped as a
      // UserBinderVO.
      val args = Bundle()
      if (intent != null) {
        intent.extras?.let { args.putAll(it) }
      }
      args.putBoolean("decorFitsSystemWindows", false)
      if (MepClientInternal.isNewUi()) {
        args.putBoolean("finish_on_deleted", false)
      }
      val vo = UserBinderVO()
      vo.copyFrom(project)
      args.putParcelable("UserBinderVO", ParcelUtil.wrap(vo))

      // The board is set before the meet refresh near the end of this method.
      meetListViewModel.setBoard(viewModel.board)

      workflowFragment = supportFragmentManager.findFragmentByTag(TAG_WORKFLOW)
        as? WorkflowFragment

      // An existing fragment found by tag is replaced in place when the view model asks for
      // recreation, so the container never holds two.
      if (workflowFragment == null || viewModel.shouldRecreateFragments()) {
        val needReattach = workflowFragment != null

        workflowFragment = WorkflowFragment()
        val wf = workflowFragment as WorkflowFragment
        wf.arguments = args

        val transaction = supportFragmentManager.beginTransaction()
        if (needReattach) {
          transaction.replace(ViewIds2.ws_container, wf, TAG_WORKFLOW).commit()
        } else {
          transaction.add(ViewIds2.ws_container, wf, TAG_WORKFLOW).commit()
        }
      }

      chatFragment = supportFragmentManager.findFragmentById(ViewIds2.chat_container)
        as? BinderFragment
      if (chatFragment == null || viewModel.shouldRecreateFragments()) {
        val needReattach = chatFragment != null
        chatFragment = viewModel.createChatFragment()
        chatFragment?.arguments = args

        if (needReattach) {
          val transaction = supportFragmentManager.beginTransaction()
          transaction.replace(ViewIds2.chat_container, chatFragment!!, TAG_CHAT)
            .commit()
        } else {
          val transaction = supportFragmentManager.beginTransaction()
          transaction.add(ViewIds2.chat_container, chatFragment!!, TAG_CHAT)
            .commit()
        }
      } else {
        // A reused chat fragment is only attached to the view model, not recreated.
        viewModel.attachChatFragment(chatFragment!!)
      }

      resetTabSelection()

      // The bottom drawer is made visible only for projects.
      getBottomDrawerView().visibility = View.VISIBLE
    } else {
      Log.d(TAG, "showProject: not a project!")

      OpenChat(this, null).open(project)

      updateUI()
    }

    viewModel.setView(this)

    meetListViewModel.refresh()

    onProjectUpdated(project)

    (AppRegistry.getDelegate() as MepClientDelegate).notifyProjectShown()
  }

  private fun onAccountSettingsClick(view: View) {
    openAccountSettings()
  }

  private fun openAccountSettings() {
    Log.d(TAG, "performAccountSettings: ")
    val me = MyProfileInteractorImpl.getInstance().currentUser
    startActivity(
      ProfileDetailsActivity.createAccountSettingsIntent(this, me),
    )
  }

  /**
   * False when there is no intent or the extra is missing.
   */
  private fun isSrOrShouldShowRoleTips(): Boolean = intent?.getBooleanExtra(
    PARAM_SHOW_ROLE_TIPS,
    false,
  )
    ?: false

  private fun onMemberListClick(view: View) {
    openMemberList()
  }

  private fun openMemberList() {
    Log.d(TAG, "openMemberList: ")
    // Does nothing while the board is null.
    viewModel.board?.let { binder ->
      val workspaceId = binder.objectId
      startActivity(
        WorkspaceMembersActivity.createIntent(
          this,
          workspaceId,
        ),
      )
    }
  }

  private fun onBackClick(view: View) {
    finish()
  }

  private fun expandBottomSheet() {
    bsBehavior.setState(BottomSheetBehavior.STATE_EXPANDED)
  }

  /**
   * The bound board's callback repaints the toolbar using the current scrimVisible.
   */
  private fun bindHeader() {
    viewModel.board?.let {
      headerViewHelper.bindBoard(it) { refreshTopAppBar(scrimVisible) }
    }
  }

  private fun bindViews() {
    infoLayout = findViewById(ViewIds2.toolbar_workspace_info)
    mToolbarWorkspaceCover = findViewById(ViewIds2.thumbnail_view)
    mToolbarWorkspaceTitle = findViewById(ViewIds2.tv_name)
    mToolbarWorkspaceSubtitle = findViewById(ViewIds2.tv_description)
  }

  private fun showTitle() {
    Log.d(TAG, "showTitle: ")
    val projectName = viewModel.getProjectName()
    mToolbarWorkspaceTitle.text = projectName

    headerViewHelper.setTitle(projectName)
  }

  /**
   * Compact mode hides the subtitle first. With an empty description, client users get no
   * subtitle, and others get the flagged text with an icon sized to the text, or the default text
   * with no icon. For example, a 14.6 px text size gives a 15 by 15 icon. The header always
   * receives the raw description, even when empty.
   */
  private fun showSubtitle() {
    Log.d(TAG, "showSubtitle: ")
    val description = viewModel.description
    mToolbarWorkspaceSubtitle.visibility =
      if (viewModel.isCompactMode()) View.GONE else View.VISIBLE
    if (TextUtils.isEmpty(description)) {
      val me = MyProfileInteractorImpl.getInstance().currentUser
      if (me.isClientUser()) {
        mToolbarWorkspaceSubtitle.visibility = View.GONE
      } else {
        val project = viewModel.project
        if (project != null && project.isFavorite()) {
          mToolbarWorkspaceSubtitle.setText(StringRes.subtitle_flagged)
          val size = mToolbarWorkspaceSubtitle.textSize.roundToInt()
          val drawable =
            ResourceUtil.getDrawable(DrawableIds.ic_subtitle)
          drawable.setBounds(0, 0, size, size)
          mToolbarWorkspaceSubtitle.setCompoundDrawablesWithIntrinsicBounds(
            drawable,
            null,
            null,
            null,
          )
        } else {
          mToolbarWorkspaceSubtitle.setText(StringRes.subtitle_default)
          mToolbarWorkspaceSubtitle.setCompoundDrawablesWithIntrinsicBounds(
            null,
            null,
            null,
            null,
          )
        }
      }
    } else {
      mToolbarWorkspaceSubtitle.text = description
      mToolbarWorkspaceSubtitle.setCompoundDrawablesWithIntrinsicBounds(
        null,
        null,
        null,
        null,
      )
    }
    headerViewHelper.setSubtitle(description)
  }

  private fun refreshMemberList() {
    Log.d(TAG, "refreshMemberList: ")

    headerViewHelper.setMembers(
      viewModel.getMembers(),
      isSrOrShouldShowRoleTips(),
    )

    headerViewHelper.setMemberInfo(viewModel.getMemberInfo())

    workflowFragment?.refreshMembers()
  }

  /**
   * Outside compact mode the cover is bound from the project, which must be non-null there. When a
   * board exists it is bound afterwards, so its cover wins, even on a hidden view.
   */
  private fun updateCover() {
    if (viewModel.isCompactMode()) {
      headerViewHelper.setCoverVisible(false)
      mToolbarWorkspaceCover.visibility = View.GONE
    } else {
      headerViewHelper.setCoverVisible(true)
      mToolbarWorkspaceCover.visibility = View.VISIBLE
      val project = viewModel.project
      ParticipantViewBinder.bindUserBinder(mToolbarWorkspaceCover, project!!)
    }

    viewModel.board?.let {
      headerViewHelper.updateBoard(it)
      ParticipantViewBinder.bindBoardObject(mToolbarWorkspaceCover, viewModel.board)
    }
  }

  /**
   * The tab is removed when meets are disabled for the org and none exist. Otherwise a missing tab
   * is added and the list refreshed, and a present tab is left alone.
   */
  private fun updateMeetTab() {
    if (!MepCoreManager.getInstance().groupManager.getOrgConfig().isMeetEnabled() &&
      !meetListViewModel.hasMeets()
    ) {
      meetTab?.let {
        tabs.removeTab(it)
      }
      meetTab = null
      return
    }

    if (meetTab == null) {
      addMeetTab()

      meetListViewModel.refresh()
    }
  }

  /**
   * Zero or a negative count hides the badge and resets its number.
   */
  private fun showMeetBadge(unreadCount: Int) {
    Log.d(TAG, "showMeetBadge: unreadCount=$unreadCount")
    meetTab?.getOrCreateBadge()?.let { badge ->
      if (unreadCount > 0) {
        badge.setVisible(true)
        badge.setNumber(unreadCount)
      } else {
        badge.setVisible(false)
        badge.setNumber(0)
      }
    }
  }

  private fun refreshChatBadge() {
    // Fails early when the bottom sheet has not been set up yet.
    bsBehavior
    val badge = chatTab.getOrCreateBadge()
    val unreadCount = viewModel.getChatUnreadCount()
    if (unreadCount > 0) {
      badge.setVisible(true)
      badge.setNumber(unreadCount)
    } else {
      badge.setVisible(false)
      badge.setNumber(0)
    }
  }

  /**
   * SCROLL with EXIT_UNTIL_COLLAPSED lets the header collapse, while 0 pins it. Assigning the
   * params again applies the change.
   */
  private fun enableScrolling(enable: Boolean) {
    Log.d(TAG, "enableScrolling: enable=$enable")
    val params = toolbarLayout.layoutParams as AppBarLayout.LayoutParams
    if (enable) {
      params.setScrollFlags(
        AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL or
          AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED,
      )
    } else {
      params.setScrollFlags(0)
    }
    toolbarLayout.layoutParams = params
  }

  /**
   * Protected accessors for subclasses. The lateinit fields behind them must be set through the
   * setters before any getter is used.
   */
  protected fun getAppBarLayout(): AppBarLayout = appBarLayout

  protected fun setAppBarLayout(appBarLayout: AppBarLayout) {
    this.appBarLayout = appBarLayout
  }

  protected fun getDrawerLayout(): DrawerLayout = drawerLayout

  protected fun setDrawerLayout(drawerLayout: DrawerLayout) {
    this.drawerLayout = drawerLayout
  }

  protected fun getEmptyViewStub(): ViewStub = emptyViewStub

  protected fun setEmptyViewStub(viewStub: ViewStub) {
    emptyViewStub = viewStub
  }

  protected fun getViewModel(): ProjectViewModel = viewModel

  protected fun setViewModel(viewModel: ProjectViewModel) {
    this.viewModel = viewModel
  }

  protected fun getBottomDrawerView(): View = bottomDrawer

  protected fun setBottomDrawerView(view: View) {
    bottomDrawer = view
  }

  protected fun getChatFragment(): BinderFragment? = chatFragment

  protected fun getWorkflowFragment(): WorkflowFragment? = workflowFragment

  /**
   * Empty subclass hook, called each time new insets are applied.
   */
  open fun onWindowInsetsApplied(
    v: View,
    insetsCompat: WindowInsetsCompat,
    insets: Insets,
  ) {
  }

  /**
   * Pushes the toolbar below the status bar and sets the scrim trigger height to the top inset
   * plus 320dp. For example, a 63 px inset at density 2.75 gives 63 + 880 = 943. It is called only
   * from the insets callback, after systemInsets is set.
   */
  private fun adjustAppBarLayout() {
    Log.d(TAG, "adjustAppBarLayout: ")
    val params = toolbar.layoutParams as CollapsingToolbarLayout.LayoutParams
    systemInsets?.let {
      params.topMargin = it.top
    }
    toolbar.layoutParams = params

    toolbarLayout.setScrimVisibleHeightTrigger(
      systemInsets!!.top + UIHelper.dp2px(
        this,
        320f,
      ),
    )
  }

  /**
   * Fills in the menu and tracks in hasMenuItems whether settings, details, status or edit stays
   * available. The properties and variables items do not count. For example, with settings hidden,
   * another user as owner, no SR project and a non-editable workflow, the menu is cleared even if
   * properties are enabled. Compact mode always clears it.
   */
  override fun onCreateOptionsMenu(menu: Menu?): Boolean {
    menu?.clear()

    menuInflater.inflate(MenuRes.menu_project, menu)
    var hasMenuItems: Boolean

    val viewSettingItem = menu?.findItem(ViewIds2.menu_settings)
    if (FeatureConfig.isSettingsHidden()) {
      viewSettingItem?.isVisible = false
      hasMenuItems = false
    } else {
      hasMenuItems = true
    }

    val showMemberItem = menu?.findItem(ViewIds2.menu_details)
    showMemberItem?.title = getString(StringRes.menu_details)

    val userBinder = viewModel.project
    val owner = userBinder?.getHost()
    // Details shows when the host is unknown or is the current user, and the board is not
    // read-only.
    if ((userBinder == null || owner == null || owner.isMyself()) &&
      !BinderUtil.isReadOnly(viewModel.board)
    ) {
      hasMenuItems = true
    } else {
      showMemberItem?.isVisible = false
    }

    val leaveItem = menu?.findItem(ViewIds2.menu_status)
    val userBinder1 = viewModel.project
    // The status item shows only for SR projects: status values 20 and 10 use the confirm title,
    // and 40 hides the item.
    if (userBinder1 != null && userBinder1.isSr()) {
      val board = viewModel.board
      val objState = board?.getAcdSrStatus()?.toInt()

      if (objState == 20 || objState == 10) {
        leaveItem?.title = getString(StringRes.status_action_confirm)
      } else {
        leaveItem?.title = getString(StringRes.status_action)
      }

      if (objState == 40) {
        leaveItem?.isVisible = false
      } else {
        leaveItem?.isVisible = true
        hasMenuItems = true
      }
    } else {
      leaveItem?.isVisible = false
    }

    val workspacePropertiesItem = menu?.findItem(ViewIds2.menu_properties)
    workspacePropertiesItem?.isVisible = BinderUtil.isPropertiesEnabled()
    workspacePropertiesItem?.title = getString(StringRes.menu_properties)

    val workspaceVarsItem = menu?.findItem(ViewIds2.menu_variables)
    workspaceVarsItem?.isVisible = BinderUtil.isVariablesEnabled(viewModel.getUserBoard())
    workspaceVarsItem?.title = getString(StringRes.menu_variables)

    val editItem = menu?.findItem(ViewIds2.menu_edit)
    editItem?.title = getString(StringRes.menu_edit)

    val workflow = viewModel.board?.getWorkflow()
    // Edit shows only when the workflow is editable and the board is not read-only.
    if (WorkflowUtil.canEdit(workflow) && !BinderUtil.isReadOnly(viewModel.board)) {
      hasMenuItems = true
    } else {
      editItem?.isVisible = false
    }

    if (menu is MenuBuilder) {
      menu.setOptionalIconsVisible(true)
    }
    MenuCompat.setGroupDividerEnabled(menu!!, true)

    Log.d(TAG, "onCreateOptionsMenu: hasMenuItems=$hasMenuItems")
    if (hasMenuItems && !viewModel.isCompactMode()) {
      return true
    }
    menu.clear()
    return super.onCreateOptionsMenu(menu)
  }

  /**
   * Every branch falls through to the superclass result.
   */
  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    val itemId = item.itemId
    if (itemId == ViewIds2.menu_members) {
      openMemberList()
    } else if (itemId == ViewIds2.menu_settings) {
      val project = viewModel.project
      if (project != null) {
        OpenChatSetting(this, null, false).execute(project)
      }

      if (viewModel.project == null) {
        Log.w(TAG, "onOptionsItemSelected: click settings menu, invalid user board!")
      }
    } else if (itemId == ViewIds2.menu_details) {
      val args = Bundle()
      val vo = BinderObjectVO()
      vo.copyFrom(viewModel.board)
      args.putParcelable("BinderObjectVO", ParcelUtil.wrap(vo))

      UIHelper.startStackActivity(
        this,
        MXStackActivity::class.java,
        BinderObjectFragment::class.java,
        args,
      )
    } else if (itemId == ViewIds2.menu_edit) {
      val project = viewModel.project
      if (project != null) {
        WorkflowUtil.openEdit(this, project, intent.extras)
      }
      if (viewModel.project == null) {
        Log.w(TAG, "onOptionsItemSelected: click edit menu, invalid board object!")
      }
    } else if (itemId == ViewIds2.menu_status) {
      val userBinder = viewModel.project
      // A project status of 30 leaves at once; any other status asks for confirmation first.
      if (userBinder != null && userBinder.getStatus().toInt() == 30) {
        viewModel.leave()
      } else {
        MaterialAlertDialogBuilder(this)
          .setTitle(
            ResourceUtil.getString(StringRes.status_action_title),
          )
          .setMessage(
            ResourceUtil.getString(StringRes.status_action_message),
          )
          .setNegativeButton(
            ResourceUtil.getString(StringRes.cancel),
            null,
          )
          .setPositiveButton(
            ResourceUtil.getString(StringRes.status_action_confirm),
          ) { dialog, which ->
            onConfirmLeave(dialog, which)
          }
          .show()
      }
    } else if (itemId == ViewIds2.menu_properties) {
      // Without a project an empty board id is passed.
      startActivity(
        WorkspacePropsActivity.createIntent(
          this,
          (
            viewModel.project
              ?.getBoardId() ?: ""
            ),
        ),
      )
    } else if (itemId == ViewIds2.menu_variables) {
      val intent: Intent =
        WorkspaceVariablesActivity.createIntent(this, viewModel.project?.getBoardId() ?: "")
      // Launched through the result launcher so a saved result shows a toast.
      activityResultLauncher.launch(intent)
    }
    return super.onOptionsItemSelected(item)
  }

  private fun handleActivityResult(result: ActivityResult) {
    if (result.resultCode == RESULT_OK) {
      ToastUtil.show(window.decorView, StringRes.variables_saved, -1)
    }
  }

  private fun onConfirmLeave(dialog: DialogInterface, which: Int) {
    viewModel.leave()
  }

  /**
   * The multiply color 0xFF000000 zeroes each RGB channel and the add color supplies the new one,
   * so the icons take the given color and keep their alpha. Only layer 0 of a layered overflow
   * icon is tinted, and the icon is set again so the toolbar redraws it.
   */
  private fun tintToolbarIcons(color: Int) {
    Log.d(TAG, "setNavigationIconTint: color=$color")
    val filter = LightingColorFilter(-0x1000000, color)
    if (actionBarDrawerToggle.isDrawerIndicatorEnabled()) {
      actionBarDrawerToggle.drawerArrowDrawable.colorFilter = filter
    } else {
      toolbar.setNavigationIconTint(color)
    }

    val overflowIcon = toolbar.overflowIcon
    if (overflowIcon is LayerDrawable) {
      val overflowDrawable = overflowIcon.getDrawable(0)
      overflowDrawable.colorFilter = filter
      toolbar.overflowIcon = overflowIcon
    } else {
      toolbar.overflowIcon?.colorFilter = filter
    }
  }

  private fun isContentScrimShown(): Boolean {
    val contentScrim = toolbarLayout.contentScrim
    // The scrim counts as shown only at full alpha, 255.
    return contentScrim != null && contentScrim.alpha == 0xFF
  }

  /**
   * A visible scrim uses the theme's toolbar icon color, and a hidden one uses white over the
   * cover. The status bar style follows the chosen color.
   */
  private fun refreshTopAppBar(contentScrimVisible: Boolean) {
    Log.d(TAG, "refreshTopAppBar: contentScrimVisible=$contentScrimVisible")

    if (contentScrimVisible) {
      tintToolbarIcons(toolbarIconColor)
      setStatusBarLight(MaterialColors.isColorLight(toolbarIconColor))
    } else {
      val color =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
          resources.getColor(
            android.R.color.white,
            super.getTheme(),
          )
        } else resources.getColor(android.R.color.white)

      tintToolbarIcons(color)

      setStatusBarLight(MaterialColors.isColorLight(color))
    }
  }

  private fun setStatusBarLight(isLight: Boolean) {
    Log.d(TAG, "refreshStatusBar: ")
    val windowInsetsController =
      WindowCompat.getInsetsController(window, window.decorView)
    // The flag is inverted: light icons on the bar mean dark status bar appearance off. For
    // example, white gives isLight true, so the status bar icons are drawn light.
    windowInsetsController.setAppearanceLightStatusBars(!isLight)
  }

  private fun onAppBarOffsetChanged(
    activity: ProjectActivity,
    appBarLayout: AppBarLayout,
    verticalOffset: Int,
  ) {
    // The info layout appears from 80% collapse: with a 600 px range, an offset of -480 gives 0.8.
    val rate = abs(verticalOffset).toFloat() / appBarLayout.totalScrollRange

    if (rate >= 0.80) {
      activity.infoLayout?.visibility = View.VISIBLE
    } else {
      activity.infoLayout?.visibility = View.INVISIBLE
    }

    // Fully expanded always clears the scrim and fully collapsed always sets it. In between, the
    // scrim's alpha decides, and only a change from scrimVisible is reported.
    when (verticalOffset) {
      0 -> {
        if (activity.scrimVisible) {
          notifyScrimVisibilityChange(
            false,
          )
          activity.scrimVisible = false
        }
      }

      else -> if (abs(verticalOffset) >= appBarLayout.totalScrollRange) {
        if (!activity.scrimVisible) {
          notifyScrimVisibilityChange(
            true,
          )
          activity.scrimVisible = true
        }
      } else {
        val contentScrimVisible = activity.isContentScrimShown()
        // ignore.
        if (contentScrimVisible == activity.scrimVisible) {
          return
        }

        Log.d(
          TAG,
          "onStateChanged: the visibility of content scrim is changed. new value is $contentScrimVisible",
        )
        notifyScrimVisibilityChange(
          contentScrimVisible,
        )
        activity.scrimVisible = contentScrimVisible
      }
    }
  }

  /**
   * Hidden repaints through refreshTopAppBar(false); visible applies the toolbar icon color to
   * both the status bar and the icons.
   */
  private fun notifyScrimVisibilityChange(contentScrimVisible: Boolean) {
    Log.d(
      TAG,
      "notifyScrimVisibilityChange: visible=$contentScrimVisible",
    )
    if (!contentScrimVisible) {
      refreshTopAppBar(contentScrimVisible)
    } else {
      setStatusBarLight(MaterialColors.isColorLight(toolbarIconColor))
      tintToolbarIcons(toolbarIconColor)
    }
  }

  /**
   * The meet status toasts are lifted by getBottomInset so they clear the navigation bar and a
   * collapsed sheet.
   */
  override fun onMeetEnded() {
    ToastUtil.showAbove(
      window.decorView,
      StringRes.meet_ended,
      -1,
      getBottomInset(),
    )
  }

  override fun onMeetDeclined() {
    ToastUtil.showAbove(
      window.decorView,
      StringRes.meet_declined,
      -1,
      getBottomInset(),
    )
  }

  override fun onMeetUpdated() {
    ToastUtil.showAbove(
      window.decorView,
      StringRes.meet_updated,
      -1,
      getBottomInset(),
    )
  }

  override fun onMeetDeleted() {
    ToastUtil.showAbove(
      window.decorView,
      StringRes.meet_deleted,
      -1,
      getBottomInset(),
    )
  }

  override fun onMeetCanceled() {
    ToastUtil.showAbove(
      window.decorView,
      StringRes.meet_canceled,
      -1,
      getBottomInset(),
    )
  }

  override fun showCallFailedAlert() {
    Log.d(TAG, "showCallFailedAlert: ")
    UIHelper.showCallFailedAlert(this)
  }

  /**
   * sessionKey is only logged, and the meet screen is opened with an empty Bundle.
   */
  override fun navigateToMeet(sessionKey: String?) {
    Log.d(
      TAG,
      "navigateToMeet: sessionKey=$sessionKey",
    )
    Navigator.openMeet(this, Bundle())
  }

  override fun showAudioCallProgress() {
    Log.d(
      TAG,
      "showAudioCallProgress: ",
    )
    ProgressHelper.showProgress(
      this,
      getString(StringRes.starting_call),
    )
  }

  override fun showStartMeetProgress() {
    Log.d(
      TAG,
      "showStartMeetProgress: ",
    )
    ProgressHelper.showProgress(this, getString(StringRes.starting_meet))
  }

  override fun onBinderLoaded() {
  }

  override fun onTodosUpdated() {
  }

  override fun onTabReselected(tab: TabLayout.Tab?) {
    Log.d(
      TAG,
      "onTabReselected: ",
    )
  }

  override fun onTabUnselected(tab: TabLayout.Tab?) {
    // Leaving the tab with id 3 tells the meet list it is no longer shown.
    if (tab != null && tab.id == 3) {
      meetListViewModel.onMeetTabUnselected()
    }
  }

  /**
   * Stores the tab position and id in the view model; the position is what the expand callback
   * reselects.
   */
  override fun onTabSelected(tab: TabLayout.Tab?) {
    Log.d(
      TAG,
      "onTabSelected: ",
    )

    viewModel.updateSelectedTab(tabs.selectedTabPosition)
    viewModel.setCurrentTabId(tab?.id ?: 0)

    // That tab also sends ACTION_RESET_TODAY locally before the meet list is told it is shown.
    if (tab != null && tab.id == 3) {
      val intent = Intent(ACTION_RESET_TODAY)
      LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
      meetListViewModel.onMeetTabSelected()
    }

    // The chat tab, id 0, posts a BusEvent on the default EventBus with the values shown.
    if (tab != null && tab.id == 0) {
      Log.d(TAG, "onTabSelected: chat tab is opened")
      EventBus.getDefault().post(BusEvent(true, 219))
    }

    // Any selection opens the sheet, which is why addDefaultTabs adds its tabs unselected.
    if (bsBehavior.getState() != BottomSheetBehavior.STATE_EXPANDED) {
      bsBehavior.setState(BottomSheetBehavior.STATE_EXPANDED)
    }
  }

  override fun onBinderUpdated() {
  }

  override fun onUnreadCountUpdated() {
    refreshChatBadge()
  }

  /**
   * Relies on bindViews, which showProject runs first. Ends by rebuilding the options menu so its
   * visibility rules see the new state.
   */
  override fun updateUI() {
    Log.d(TAG, "updateUI: ")

    showTitle()
    showSubtitle()
    updateCover()
    bindHeader()
    refreshMemberList()

    resetPlaceholder()

    updateMeetTab()

    invalidateOptionsMenu()
  }

  override fun onPagesUpdated() {
  }

  override fun onFilesUpdated() {
  }

  override fun onBinderChanged() {
    invalidateOptionsMenu()
  }

  /**
   * Without a selected date, 0 is passed as the time.
   */
  override fun navigatorToScheduleMeet(members: MutableList<BoardUser>?) {
    Log.d(
      TAG,
      "navigatorToScheduleMeet: ",
    )
    val binder = viewModel.project
    val date = meetListViewModel.getSelectedDate()
    OpenChat.scheduleMeet(
      this,
      binder,
      members,
      if (date == null) 0L else date.timeInMillis,
    )
  }

  override fun openChatWith(member: BoardUser?) {
    OpenChat.startChat(this, member)
  }

  override fun setIndicatorVisible(showOrHide: Boolean) {
  }

  open fun onProjectUpdated(project: UserBinder) {
  }

  override fun startMeetWith(
    members: MutableList<BoardUser>?,
    binderObject: Board?,
  ) {
    OpenChat.startMeet(this, viewModel.project, members, binderObject)
  }

  override fun onPresenceUpdated(data: PresenceInteractor.PresenceData?) {
  }

  override fun onMembersUpdated() {
    refreshMemberList()
  }

  /**
   * Expands only for client users whose board has a workflow with zero steps; a missing workflow
   * does nothing.
   */
  fun expandIfWorkflowEmpty() {
    val steps = viewModel.board?.getWorkflow()?.steps
    if (steps != null && steps.isEmpty() &&
      MyProfileInteractorImpl.getInstance().currentUser.isClientUser()
    ) {
      bsBehavior.setState(BottomSheetBehavior.STATE_EXPANDED)
    }
  }

  /**
   * Rebuilding the tabs leaves none selected, so the sheet is not expanded by the rebuild.
   */
  private fun resetTabSelection() {
    Log.d(TAG, "resetTabSelection: ")
    tabs.removeAllTabs()
    addDefaultTabs()
  }

  /**
   * Tabs are added unselected: onTabSelected opens the sheet on any selection, so selecting here would expand
   * it. Chat gets 0, docs 1 and meet 3, the values onTabSelected and onTabUnselected compare with tab.id.
   */
  private fun addDefaultTabs() {
    val chatTab = tabs.newTab()
    this.chatTab = chatTab
    chatTab.setText(StringRes.tab_chat)
    chatTab.setId(0)
    chatTab.setContentDescription(StringRes.tab_chat)
    chatTab.setIcon(DrawableIds.ic_tab_chat)
    tabs.addTab(chatTab, false)

    val docsTab = tabs.newTab()
    this.docsTab = docsTab
    docsTab.setText(StringRes.tab_docs)
    docsTab.setId(1)
    docsTab.setContentDescription(StringRes.tab_docs)
    docsTab.setIcon(DrawableIds.ic_tab_docs)
    tabs.addTab(docsTab, false)

    val pushManager = MepCoreManager.getInstance().groupManager
    val config = pushManager.getOrgConfig()
    val isMeetEnabled = config.isMeetEnabled()
    if (!isMeetEnabled && !meetListViewModel.hasMeets()) {
      return
    }

    addMeetTab()
  }

  /**
   * Badge colors come from the theme. With a maximum of 3 characters, counts above 99 are shown as
   * "99+".
   */
  private fun addMeetTab() {
    val meetTabItem = tabs.newTab()
    meetTab = meetTabItem
    meetTabItem.setText(StringRes.tab_meet)
    meetTabItem.setId(3)
    meetTabItem.setContentDescription(StringRes.tab_meet)
    meetTabItem.setIcon(DrawableIds.ic_tab_meet)

    meetTabItem.getOrCreateBadge().setBackgroundColor(
      MaterialColors.getColor(
        tabs,
        ColorRes.colorBadgeBackground,
      ),
    )
    meetTabItem.getOrCreateBadge().setBadgeTextColor(
      MaterialColors.getColor(
        tabs,
        ColorRes.colorBadgeText,
      ),
    )
    meetTabItem.getOrCreateBadge().setMaxCharacterCount(3)

    tabs.addTab(meetTabItem, false)
  }

  /**
   * Clearing the id to empty stops later onPostResume calls from sending it again.
   */
  private fun sendPendingFeed() {
    val feedId = pendingFeedId
    if (feedId != null) {
      viewModel.openFeed(feedId)
    }
    pendingFeedId = ""
  }

  override fun onDestroy() {
    viewModel.projectState.removeObservers(this)
    // Resetting to IDLE keeps a surviving view model from replaying COMPLETED to the recreated
    // activity's observer, which is why onCreate shows a restored project directly.
    viewModel.projectState.value = Resource(Resource.ResourceStatus.IDLE)
    LocalBroadcastManager.getInstance(this).unregisterReceiver(unreadCountReceiver)
    LocalBroadcastManager.getInstance(
      this,
    ).unregisterReceiver(unarchivedTextReceiver)
    bsBehavior.removeBottomSheetCallback(bottomSheetCallback)
    headerViewHelper.release()

    super.onDestroy()
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    // Results are forwarded to the chat fragment as well.
    chatFragment?.onActivityResult(requestCode, resultCode, data)
  }

  override fun onPostResume() {
    if (!TextUtils.isEmpty(pendingFeedId)) {
      // Posted so the feed opens after resume has finished.
      Handler().post { sendPendingFeed() }
    }
    super.onPostResume()
  }

  /**
   * Removes the listeners added in onCreate.
   */
  override fun onDetachedFromWindow() {
    tabs.removeOnTabSelectedListener(this)
    appBarLayout.removeOnOffsetChangedListener(offsetChangedListener)
    super.onDetachedFromWindow()
  }

  /**
   * The bottom system inset, plus 112dp while the sheet is collapsed. For example, 48 px at
   * density 2.75 gives 48 + 308 = 356.
   */
  private fun getBottomInset(): Int {
    var bottomMargin: Int = systemInsets?.bottom ?: 0

    bottomMargin += (
      if (bsBehavior.getState() == BottomSheetBehavior.STATE_COLLAPSED) {
        UIHelper.dp2px(
          this,
          112f,
        )
      } else {
        0
      }
      )

    return bottomMargin
  }

  /**
   * The action and extra names are the keys the local broadcasts and intents use; the two fragment
   * tags are the names showProject finds the fragments by.
   */
  companion object {
    private const val TAG: String = "AbsProjectActivity"

    private const val PARAM_SHOW_ROLE_TIPS: String = "extra_show_role_tips"

    private const val TAG_WORKFLOW: String = "fragment_workflow"
    private const val TAG_CHAT: String = "fragment_chat"

    private const val ACTION_RESET_TODAY: String = "action_reset_today"

    private const val EXTRA_FEED_ID: String = "feed_id"

    private const val ACTION_UNREAD_COUNT_UPDATED: String = "com.belrazo.ACTION_UNREAD_COUNT_UPDATED"
    private const val EXTRA_UNREAD_COUNT: String = "com.belrazo.EXTRA_UNREAD_COUNT"
    private const val ACTION_SHOW_UNARCHIVED_TEXT: String = "com.belrazo.action.SHOW_UNARCHIVED_TEXT"
  }
}
