/*
 * Holds integer identifiers, one per name, for thirty-two numbered accessibility custom actions, a
 * clickable-span action and a set of view tag slots. The class exposes only static fields, so
 * callers read them without creating an instance.
 */
package androidx.core;

/**
 * Being abstract, the class can never be instantiated. The fields are static but not final, so
 * they are not compile-time constants, and each read goes through the field at run time.
 */
public abstract class R$id {
    /**
     * This identifier sits just below the custom-action block, which fills the consecutive values
     * 0x7f090007 to 0x7f090026.
     */
    public static int accessibility_action_clickable_span = 0x7f090006;
    /**
     * Custom-action identifiers follow their names in string order, not numeric order. For
     * example, action_0 is 0x7f090007, action_1 is 0x7f090008 and action_10 is 0x7f090009, while
     * action_2 only comes at 0x7f090013. Look an identifier up by name rather than by adding the
     * suffix to a base.
     */
    public static int accessibility_custom_action_0 = 0x7f090007;
    public static int accessibility_custom_action_1 = 0x7f090008;
    public static int accessibility_custom_action_10 = 0x7f090009;
    public static int accessibility_custom_action_11 = 0x7f09000a;
    public static int accessibility_custom_action_12 = 0x7f09000b;
    public static int accessibility_custom_action_13 = 0x7f09000c;
    public static int accessibility_custom_action_14 = 0x7f09000d;
    public static int accessibility_custom_action_15 = 0x7f09000e;
    public static int accessibility_custom_action_16 = 0x7f09000f;
    public static int accessibility_custom_action_17 = 0x7f090010;
    public static int accessibility_custom_action_18 = 0x7f090011;
    public static int accessibility_custom_action_19 = 0x7f090012;
    public static int accessibility_custom_action_2 = 0x7f090013;
    public static int accessibility_custom_action_20 = 0x7f090014;
    public static int accessibility_custom_action_21 = 0x7f090015;
    public static int accessibility_custom_action_22 = 0x7f090016;
    public static int accessibility_custom_action_23 = 0x7f090017;
    public static int accessibility_custom_action_24 = 0x7f090018;
    public static int accessibility_custom_action_25 = 0x7f090019;
    public static int accessibility_custom_action_26 = 0x7f09001a;
    public static int accessibility_custom_action_27 = 0x7f09001b;
    public static int accessibility_custom_action_28 = 0x7f09001c;
    public static int accessibility_custom_action_29 = 0x7f09001d;
    public static int accessibility_custom_action_3 = 0x7f09001e;
    public static int accessibility_custom_action_30 = 0x7f09001f;
    public static int accessibility_custom_action_31 = 0x7f090020;
    public static int accessibility_custom_action_4 = 0x7f090021;
    public static int accessibility_custom_action_5 = 0x7f090022;
    public static int accessibility_custom_action_6 = 0x7f090023;
    public static int accessibility_custom_action_7 = 0x7f090024;
    public static int accessibility_custom_action_8 = 0x7f090025;
    public static int accessibility_custom_action_9 = 0x7f090026;
    /**
     * Tag identifiers form a separate run whose values are not contiguous. For example, 0x7f0900ae
     * jumps to 0x7f0900b1, and 0x7f0900b2 jumps to 0x7f0900b4, so offsets computed across this
     * group would land on the wrong identifier.
     */
    public static int tag_accessibility_actions = 0x7f0900aa;
    public static int tag_accessibility_clickable_spans = 0x7f0900ab;
    public static int tag_accessibility_heading = 0x7f0900ac;
    public static int tag_accessibility_pane_title = 0x7f0900ad;
    public static int tag_on_apply_window_listener = 0x7f0900ae;
    public static int tag_screen_reader_focusable = 0x7f0900b1;
    public static int tag_state_description = 0x7f0900b2;
    public static int tag_unhandled_key_event_manager = 0x7f0900b4;
    public static int tag_unhandled_key_listeners = 0x7f0900b5;
    public static int tag_window_insets_animation_callback = 0x7f0900b6;
}
