/*
 * Holds named int constants for layout entries, laid out like the drawable constants but with the
 * upper half 0x7f0c. Because the upper halves differ, no layout value here equals any drawable
 * value. The values rise from top to bottom with gaps, so they cannot be treated as a dense index.
 */
package app.res;

/**
 * As with the drawable class, it is final and has only static compile-time constants, so classes
 * that use them must be recompiled when a value changes.
 */
public final class LayoutRes
{
	/**
	 * The first value, 0x7f0c0000, equals 2131492864, and each following line up to 0x7f0c001b
	 * adds one.
	 */
	public static final int abc_action_bar_title_item = 0x7f0c0000;
	public static final int abc_action_bar_up_container = 0x7f0c0001;
	public static final int abc_action_menu_item_layout = 0x7f0c0002;
	public static final int abc_action_menu_layout = 0x7f0c0003;
	public static final int abc_action_mode_bar = 0x7f0c0004;
	public static final int abc_action_mode_close_item_material = 0x7f0c0005;
	public static final int abc_activity_chooser_view = 0x7f0c0006;
	public static final int abc_activity_chooser_view_list_item = 0x7f0c0007;
	public static final int abc_alert_dialog_button_bar_material = 0x7f0c0008;
	public static final int abc_alert_dialog_material = 0x7f0c0009;
	public static final int abc_alert_dialog_title_material = 0x7f0c000a;
	public static final int abc_cascading_menu_item_layout = 0x7f0c000b;
	public static final int abc_dialog_title_material = 0x7f0c000c;
	public static final int abc_expanded_menu_layout = 0x7f0c000d;
	public static final int abc_list_menu_item_checkbox = 0x7f0c000e;
	public static final int abc_list_menu_item_icon = 0x7f0c000f;
	public static final int abc_list_menu_item_layout = 0x7f0c0010;
	public static final int abc_list_menu_item_radio = 0x7f0c0011;
	public static final int abc_popup_menu_header_item_layout = 0x7f0c0012;
	public static final int abc_popup_menu_item_layout = 0x7f0c0013;
	public static final int abc_screen_content_include = 0x7f0c0014;
	public static final int abc_screen_simple = 0x7f0c0015;
	public static final int abc_screen_simple_overlay_action_mode = 0x7f0c0016;
	public static final int abc_screen_toolbar = 0x7f0c0017;
	public static final int abc_search_dropdown_item_icons_2line = 0x7f0c0018;
	public static final int abc_search_view = 0x7f0c0019;
	public static final int abc_select_dialog_material = 0x7f0c001a;
	public static final int abc_tooltip = 0x7f0c001b;
	/**
	 * The lower half jumps from 0x001b to 0x002d here, so 0x001c through 0x002c, which are 17
	 * values, have no name here.
	 */
	public static final int custom_dialog = 0x7f0c002d;
	/**
	 * A second gap, 0x002e through 0x0041, comes right before this line.
	 */
	public static final int notification_action = 0x7f0c0042;
	public static final int notification_action_tombstone = 0x7f0c0043;
	/**
	 * The values 0x0044 through 0x0049 are skipped here, and 0x004c through 0x004e are skipped
	 * before the chronometer entry.
	 */
	public static final int notification_template_custom_big = 0x7f0c004a;
	public static final int notification_template_icon_group = 0x7f0c004b;
	public static final int notification_template_part_chronometer = 0x7f0c004f;
	public static final int notification_template_part_time = 0x7f0c0050;
	public static final int select_dialog_item_material = 0x7f0c0051;
	public static final int select_dialog_multichoice_material = 0x7f0c0052;
	public static final int select_dialog_singlechoice_material = 0x7f0c0053;
	/**
	 * 0x0054 is skipped, so this last and largest value is 0x0055.
	 */
	public static final int support_simple_spinner_dropdown_item = 0x7f0c0055;
}
