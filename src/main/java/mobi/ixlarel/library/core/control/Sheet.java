package mobi.ixlarel.library.core.control;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import mobi.ixlarel.library.core.R;

public abstract class Sheet {
	protected Context _context;
	protected ViewGroup _sheet, _parentView;
	protected CoordinatorLayout _sheetContainer;
	protected ViewGroup _content;
	View _sheetShadow;
	protected FloatingActionButton _btnMain;
	protected BottomSheetBehavior _sheetBehavior;
	// Khi mà hidden collapse xảy ra sẽ chẳng có cách nào để biết state cả, cho nên khi nào mà ở chế độ hidden thì sẽ gán cờ state
	protected boolean _isHiddenCollapseMode;

	public Sheet(Context context, LayoutInflater inflater, View parentView) {
		this(context, inflater, parentView, R.layout.sheet_content);
	}

	public Sheet(Context context, LayoutInflater inflater, View parentView, int contentLayoutId) {
		this(context, inflater, parentView, contentLayoutId, false);
	}

	public Sheet(Context context, LayoutInflater inflater, View parentView, int contentLayoutId, boolean isChildOfCoordinatorLayout) {
		_context = context;
		_parentView = (ViewGroup) parentView;

		// Add container to parent
		View v = inflater.inflate(R.layout.sheet, _parentView, false);
		// The view is inflated without attaching so it gets the parent's layout params, then added
		// explicitly.
		_parentView.addView(v);

		// Find container child
		_sheet = v.findViewById(R.id.sheet);
		_sheetContainer = v.findViewById(R.id.sheetContainer);
		// This runs once, after the first layout. The listener removes itself so the height change
		// below does not trigger it again.
		_sheetContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				_sheetContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				if (isChildOfCoordinatorLayout) {
					TypedValue tv = new TypedValue();
					if (_context.getTheme().resolveAttribute(R.attr.actionBarSize, tv, true)) {
						int actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, _context.getResources().getDisplayMetrics());
						// The sheet is kept one action bar height shorter than the container, so a
						// 1920 px container with a 168 px bar gives 1752 px.
						_sheet.getLayoutParams().height = _sheetContainer.getHeight() - actionBarHeight;
					} else {
						_sheet.getLayoutParams().height = _sheetContainer.getHeight();
					}
				}
				// _content is assigned further down in the constructor, which runs before any
				// layout pass, so it is set here.
				onLayoutReady(_sheetContainer.getHeight(), _content.getHeight());
			}
		});
		_content = (ViewGroup) inflater.inflate(contentLayoutId, _parentView, false);
		_sheet.addView(_content);
		_btnMain = v.findViewById(R.id.btnMain);
		_btnMain.setVisibility(View.GONE);
		_sheetShadow = v.findViewById(R.id.shadow);

		// This throws unless _sheet's layout params carry a BottomSheetBehavior inside a
		// CoordinatorLayout.
		_sheetBehavior = BottomSheetBehavior.from(_sheet);
		_sheetBehavior.setBottomSheetCallback(bottomSheetCallback);
		// The sheet always starts hidden. hide() turns hideable on before requesting STATE_HIDDEN,
		// which the behavior requires.
		hide();
	}

	/**
	 * Cho lớp con can thiệp vào khi cần
	 *
	 * @param containerHeight
	 * @param contentHeight
	 */
	protected void onLayoutReady(int containerHeight, int contentHeight) {
	}

	/**
	 * Show controls, and still keep fab button
	 */
	public void show(int peekHeight) {
		// Argument order is peek height, showButton, expanded, so this keeps the button and opens
		// collapsed.
		show(peekHeight, true, false);
	}

	/**
	 * Show controls
	 *
	 * @param peekHeight  Từ 0 trở lên
	 * @param expanded    Hiển thị ngay ở chế độ expend
	 * @param showButton  giữ nút main show lên khi ẩn control
	 */
	public void show(int peekHeight, boolean showButton, boolean expanded) {
		_sheetBehavior.setPeekHeight(peekHeight);
		// With peek 0 the collapsed sheet is invisible, yet the state still reads COLLAPSED, so
		// this flag records it.
		_isHiddenCollapseMode = peekHeight == 0;

		// Turning hideable off stops the user from dragging a shown sheet to hidden.
		_sheetBehavior.setHideable(false);
		_sheetBehavior.setState(expanded ? BottomSheetBehavior.STATE_EXPANDED : BottomSheetBehavior.STATE_COLLAPSED);
		_sheetShadow.setVisibility(View.VISIBLE);

		// trong trường hợp nó ở collapse thì mới xử lý
		if (_isHiddenCollapseMode && !expanded)
			_sheetShadow.setVisibility(View.GONE);

		_btnMain.setVisibility(showButton ? View.VISIBLE : View.GONE);
	}

	public void expand() {
		_sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
	}

	public void collapse() {
		_sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
	}

	/**
	 * Hide controls + fab button
	 */
	public void hide() {
		_sheetBehavior.setHideable(true);
		_sheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
		_sheetShadow.setVisibility(View.GONE);
		_btnMain.setVisibility(View.GONE);
	}

	public boolean isHidden() {
		return _sheetBehavior.getState() == BottomSheetBehavior.STATE_HIDDEN;
	}

	public boolean isExpanded() {
		return _sheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED;
	}

	public boolean isCollapsed() {
		return _sheetBehavior.getState() == BottomSheetBehavior.STATE_COLLAPSED;
	}

    protected int setExpandedHeight(int offset) {
        return offset;
    }

	public abstract boolean onBackKeyPressed();

	BottomSheetBehavior.BottomSheetCallback bottomSheetCallback = new BottomSheetBehavior.BottomSheetCallback() {
		@Override
		public void onStateChanged(@NonNull View bottomSheet, int newState) {
			OnStateChanged(bottomSheet, newState);
		}

		@Override
		public void onSlide(@NonNull View bottomSheet, float slideOffset) {
			OnSlide(bottomSheet, slideOffset);
			if (_isHiddenCollapseMode) {
				// Offset 0 is the collapsed position, which shows nothing at peek 0, so the shadow
				// goes too. Negative offsets leave the shadow as it is.
				if (slideOffset == 0)
					_sheetShadow.setVisibility(View.GONE);
				else if (slideOffset > 0)
					_sheetShadow.setVisibility(View.VISIBLE);
			}
		}
	};

	/**
	 * State chỉ thay đổi khi người dùng tự mình kéo, hoặc gọi các hàm ở trên
	 *
	 * @param bottomSheet
	 * @param newState
	 */
	protected void OnStateChanged(@NonNull View bottomSheet, int newState) {
	}

	/**
     * Liên tục được gọi khi đang kéo
     *
	 * @param bottomSheet
	 * @param slideOffset
	 */
	protected void OnSlide(@NonNull View bottomSheet, float slideOffset) {
	}
}
