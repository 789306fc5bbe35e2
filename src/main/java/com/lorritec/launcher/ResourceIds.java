/*
 * Holds the launcher's styleable attribute tables: each int array lists attribute resource ids in
 * a fixed order, and each int constant next to it is a position in that array. The constants are
 * meant to index into the array whose name they start with. For example, PagedView_pageIndicator
 * is 7, the last slot of the eight-element PagedView array. Inserting or removing an id shifts the
 * positions of the ids after it, so the matching constants have to be renumbered along with it.
 * Within each array the ids are listed in ascending order.
 */
package com.lorritec.launcher;

/**
 * Attribute id arrays of the launcher's styleables and the indices into them.
 */
public final class ResourceIds {

    /**
     * Groups every array and index constant. The nested class is static and final, and it only
     * carries constants, so callers refer to its members as ResourceIds.Styleable.X and never need
     * an instance.
     */
    public static final class Styleable {

        /**
         * Two ids, addressed by presets_presets_app (0) and presets_preset_app_array (1).
         */
        public static final int[] presets = {
                2130772001,
                2130772002,
        };

        /**
         * DeleteZone and HandleView contain the same single id. Their direction indices are both
         * 0, so each reads the same attribute.
         */
        public static final int[] DeleteZone = {
                2130771973,
        };

        /**
         * Declared below their array, like several other index groups here, because declaration
         * order does not matter among static constants.
         */
        public static final int presets_presets_app = 0;
        public static final int presets_preset_app_array = 1;

        public static final int[] HandleView = {
                2130771973,
        };

        public static final int HandleView_direction = 0;

        public static final int DeleteZone_direction = 0;

        /**
         * Single-slot table. Include_workspace is 0 and is its only valid index.
         */
        public static final int[] Include = {
                2130771986,
        };

        public static final int Include_workspace = 0;

        /**
         * The key id sits at slot 0 and the value id at slot 1, so the two constants below must
         * stay in this order.
         */
        public static final int[] Extra = {
                2130771984,
                2130771985,
        };

        public static final int Extra_key = 0;
        public static final int Extra_value = 1;

        public static final int[] ToolBarView = {
                2130771983,
        };

        public static final int ToolBarView_orientation = 0;

        public static final int[] AppCellLayout = {
                2130772012,
        };

        public static final int AppCellLayout_maxGap = 0;

        /**
         * Two slots. Index 0 is the offset background and index 1 is the plain background.
         */
        public static final int[] AppPlusOffsetFrameLayout = {
                2130771971,
                2130771972,
        };
        public static final int AppPlusOffsetFrameLayout_app_plus__offset_background = 0;
        public static final int AppPlusOffsetFrameLayout_app_plus__background = 1;

        /**
         * Declared before its array. Valid indices for the three-element AppPlusTitlebar array are
         * 0 through 2.
         */
        public static final int AppPlusTitlebar_app_plus__title = 0;
        public static final int[] AppPlusTitlebar = {
                2130771968,
                2130771969,
                2130771970,
        };
        public static final int AppPlusTitlebar_app_plus__bg_color = 1;
        public static final int AppPlusTitlebar_right_btn_text = 2;

        /**
         * Fourteen ids in four blank-line groups of 4, 4, 4 and 2. The index constants below use
         * the same grouping, so Favorite_spanY (8) opens the third group and Favorite_gadgetName
         * (13) is the last slot.
         */
        public static final int[] Favorite = {
                2130771987,
                2130771988,
                2130771989,
                2130771990,

                2130771991,
                2130771992,
                2130771993,
                2130771994,

                2130771995,
                2130771996,
                2130771997,
                2130771998,

                2130771999,
                2130772000,

        };
        public static final int Favorite_appType = 0;
        public static final int Favorite_className = 1;
        public static final int Favorite_packageName = 2;
        public static final int Favorite_container = 3;

        /**
         * Indices 4 to 7 map to the second group of four ids above.
         */
        public static final int Favorite_screen = 4;
        public static final int Favorite_x = 5;
        public static final int Favorite_y = 6;
        public static final int Favorite_spanX = 7;

        public static final int Favorite_spanY = 8;
        public static final int Favorite_icon = 9;
        public static final int Favorite_title = 10;
        public static final int Favorite_uri = 11;

        /**
         * Indices 12 and 13 map to the final pair of ids. Index 14 would fall past the end of the
         * array.
         */
        public static final int Favorite_queryIntent = 12;
        public static final int Favorite_gadgetName = 13;


        /**
         * Three slots, two colors and a radius, indexed 0 through 2.
         */
        public static final int[] ScrollerControl = {
                2130772019,
                2130772020,
                2130772021,
        };
        public static final int ScrollerControl_barColor = 0;
        public static final int ScrollerControl_highlightColor = 1;
        public static final int ScrollerControl_roundRectRadius = 2;

        /**
         * Eight ids. The six layout indices come first (0 to 5), followed by page spacing (6) and
         * the page indicator (7).
         */
        public static final int[] PagedView = {
                2130772003,
                2130772004,
                2130772005,
                2130772006,
                2130772007,
                2130772008,
                2130772009,
                2130772010,
        };
        public static final int PagedView_pageLayoutWidthGap = 0;
        public static final int PagedView_pageLayoutHeightGap = 1;
        public static final int PagedView_pageLayoutPaddingTop = 2;
        public static final int PagedView_pageLayoutPaddingBottom = 3;
        public static final int PagedView_pageLayoutPaddingLeft = 4;
        public static final int PagedView_pageLayoutPaddingRight = 5;
        public static final int PagedView_pageSpacing = 6;
        public static final int PagedView_pageIndicator = 7;

        /**
         * Eight ids. The constants place the two cell sizes at 0 and 1, the four paddings at 2 to
         * 5, and the two cell counts at 6 and 7.
         */
        public static final int[] CellLayout = {
                2130771974,
                2130771975,
                2130771976,
                2130771977,
                2130771978,
                2130771979,
                2130771980,
                2130771981,
        };
        public static final int CellLayout_cellWidth = 0;
        public static final int CellLayout_cellHeight = 1;
        public static final int CellLayout_longAxisStartPadding = 2;
        public static final int CellLayout_longAxisEndPadding = 3;
        public static final int CellLayout_shortAxisStartPadding = 4;
        public static final int CellLayout_shortAxisEndPadding = 5;
        public static final int CellLayout_shortAxisCells = 6;
        public static final int CellLayout_longAxisCells = 7;

        public static final int[] ClippedImageView = {
                2130771982,
        };
        public static final int ClippedImageView_ignoreZone = 0;

        public static final int[] PageIndicator = {
                2130772011,
        };
        public static final int PageIndicator_windowSize = 0;

        /**
         * Four slots indexed 0 to 3. The title constant has a double underscore in its name,
         * Titlebar__title, and is 0.
         */
        public static final int[] Titlebar = {
                2130772015,
                2130772016,
                2130772017,
                2130772018,
        };
        public static final int Titlebar__title = 0;
        public static final int Titlebar_bg_color = 1;
        public static final int Titlebar_right_btn = 2;
        public static final int Titlebar_setting_btn = 3;

        /**
         * Two slots, icon at 0 and label at 1. The constant names keep the spelling switcherLable.
         */
        public static final int[] Switcher = {
                2130772013,
                2130772014,
        };
        public static final int Switcher_switcherIcon = 0;
        public static final int Switcher_switcherLable = 1;

        /**
         * Eight ids paired by side, in the order left, right, top, bottom. Each pair stores the
         * width first and the height second.
         */
        public static final int[] EnhancedTextView = {
                2130772022,
                2130772023,

                2130772024,
                2130772025,

                2130772026,
                2130772027,

                2130772028,
                2130772029,
        };

        /**
         * Each side's width index is even and its height index is the next odd number. For
         * example, right width is 2 and right height is 3.
         */
        public static final int EnhancedTextView_drawableLeftWidth = 0;
        public static final int EnhancedTextView_drawableLeftHeight = 1;

        public static final int EnhancedTextView_drawableRightWidth = 2;
        public static final int EnhancedTextView_drawableRightHeight = 3;

        public static final int EnhancedTextView_drawableTopWidth = 4;
        public static final int EnhancedTextView_drawableTopHeight = 5;

        public static final int EnhancedTextView_drawableBottomWidth = 6;
        public static final int EnhancedTextView_drawableBottomHeight = 7;

        /**
         * Eleven ids indexed 0 to 10. The index layout matches PagerSlidingTabStrip below, but the
         * two tables hold different ids.
         */
        public static final int[] FolderPagerSlidingTabStrip = {
                2130772030,
                2130772031,
                2130772032,
                2130772033,
                2130772034,
                2130772035,
                2130772036,
                2130772037,
                2130772038,
                2130772039,
                2130772040,
        };
        public static final int FolderPagerSlidingTabStrip_pstsIndicatorColor = 0;
        public static final int FolderPagerSlidingTabStrip_pstsUnderlineColor = 1;
        public static final int FolderPagerSlidingTabStrip_pstsDividerColor = 2;

        public static final int FolderPagerSlidingTabStrip_pstsIndicatorHeight = 3;
        public static final int FolderPagerSlidingTabStrip_pstsUnderlineHeight = 4;
        public static final int FolderPagerSlidingTabStrip_pstsDividerPadding = 5;
        public static final int FolderPagerSlidingTabStrip_pstsTabPaddingLeftRight = 6;

        public static final int FolderPagerSlidingTabStrip_pstsScrollOffset = 7;
        public static final int FolderPagerSlidingTabStrip_pstsTabBackground = 8;
        public static final int FolderPagerSlidingTabStrip_pstsShouldExpand = 9;
        public static final int FolderPagerSlidingTabStrip_pstsTextAllCaps = 10;

        /**
         * Eleven ids continuing the ascending range from the previous table. The index constants
         * use the same positions as FolderPagerSlidingTabStrip.
         */
        public static final int[] PagerSlidingTabStrip = {
                2130772041,
                2130772042,
                2130772043,
                2130772044,
                2130772045,
                2130772046,
                2130772047,
                2130772048,
                2130772049,
                2130772050,
                2130772051,
        };
        /**
         * Index names here carry the app_plus__ segment. Positions 0 to 10 line up one-to-one with
         * the folder variant's constants.
         */
        public static final int PagerSlidingTabStrip_app_plus__pstsIndicatorColor = 0;
        public static final int PagerSlidingTabStrip_app_plus__pstsUnderlineColor = 1;
        public static final int PagerSlidingTabStrip_app_plus__pstsDividerColor = 2;

        public static final int PagerSlidingTabStrip_app_plus__pstsIndicatorHeight = 3;
        public static final int PagerSlidingTabStrip_app_plus__pstsUnderlineHeight = 4;
        public static final int PagerSlidingTabStrip_app_plus__pstsDividerPadding = 5;
        public static final int PagerSlidingTabStrip_app_plus__pstsTabPaddingLeftRight = 6;

        public static final int PagerSlidingTabStrip_app_plus__pstsScrollOffset = 7;
        public static final int PagerSlidingTabStrip_app_plus__pstsTabBackground = 8;
        public static final int PagerSlidingTabStrip_app_plus__pstsShouldExpand = 9;
        public static final int PagerSlidingTabStrip_app_plus__pstsTextAllCaps = 10;

    }
}
