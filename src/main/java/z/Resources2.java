/*
 * Holds integer identifiers grouped by kind in nested holder classes: attributes, colors,
 * dimensions, drawables, ids, integers, layouts, raw entries and strings. Styleable pairs arrays
 * of attribute identifiers with index constants that give positions within those arrays, and
 * several of those array entries repeat values declared in Attr. None of the classes can be
 * instantiated, so all access goes through static fields. The fields are neither final nor
 * compile-time constants, so other code reads their current values at run time instead of having
 * them inlined.
 */
package z;

/**
 * The class is final and its only constructor is private, so it serves only as a namespace for the
 * nested holders.
 */
public final class Resources2 {

    private Resources2() { }

    /**
     * Entries here reappear inside the Styleable arrays: attr1 is ViewAttrs[2], attr3 through
     * attr8 fill ColorAttrs in order, and attr2 and attr9 through attr12 fill CardAttrs[5] through
     * CardAttrs[9]. Changing a value here does not update those arrays.
     */
    public static final class Attr {
        public static int attr1                      = 2130903084;
        public static int attr2                      = 2130903170;
        public static int attr3                      = 2130903172;
        public static int attr4                      = 2130903173;
        public static int attr5                      = 2130903174;
        public static int attr6                      = 2130903175;
        public static int attr7                      = 2130903176;
        public static int attr8                      = 2130903177;
        public static int attr9                      = 2130903178;
        public static int attr10                     = 2130903179;
        public static int attr11                     = 2130903180;
        public static int attr12                     = 2130903408;
        private Attr() { }
    }
    public static final class Color2 {
        public static int color1              = 2131034210;
        public static int color2              = 2131034211;
        public static int color3              = 2131034226;
        public static int color4              = 2131034228;
        private Color2() { }
    }
    /**
     * Values run consecutively for dimen1 to dimen7, then jump and run consecutively again from
     * dimen8 to dimen22.
     */
    public static final class Dimen {
        public static int dimen1                      = 2131099726;
        public static int dimen2                      = 2131099727;
        public static int dimen3                      = 2131099728;
        public static int dimen4                      = 2131099729;
        public static int dimen5                      = 2131099730;
        public static int dimen6                      = 2131099731;
        public static int dimen7                      = 2131099732;
        public static int dimen8                      = 2131099763;
        public static int dimen9                      = 2131099764;
        public static int dimen10                     = 2131099765;
        public static int dimen11                     = 2131099766;
        public static int dimen12                     = 2131099767;
        public static int dimen13                     = 2131099768;
        public static int dimen14                     = 2131099769;
        public static int dimen15                     = 2131099770;
        public static int dimen16                     = 2131099771;
        public static int dimen17                     = 2131099772;
        public static int dimen18                     = 2131099773;
        public static int dimen19                     = 2131099774;
        public static int dimen20                     = 2131099775;
        public static int dimen21                     = 2131099776;
        public static int dimen22                     = 2131099777;
        private Dimen() { }
    }
    /**
     * The twelve values are consecutive, so drawableN equals drawable1 plus N minus 1.
     */
    public static final class Drawable2 {
        public static int drawable1           = 2131165635;
        public static int drawable2           = 2131165636;
        public static int drawable3           = 2131165637;
        public static int drawable4           = 2131165638;
        public static int drawable5           = 2131165639;
        public static int drawable6           = 2131165640;
        public static int drawable7           = 2131165641;
        public static int drawable8           = 2131165642;
        public static int drawable9           = 2131165643;
        public static int drawable10          = 2131165644;
        public static int drawable11          = 2131165645;
        public static int drawable12          = 2131165646;
        private Drawable2() { }
    }
    /**
     * Fields are not in value order: id27 and id28 come first and hold the largest values. id27Alt
     * and id28Alt are separate fields with their own, different values.
     */
    public static final class Id {
        public static int id27                      = 2131231420;
        public static int id28                      = 2131231424;
        public static int id3                       = 2131230776;
        public static int id4                       = 2131230778;
        public static int id5                       = 2131230779;
        public static int id6                       = 2131230785;
        public static int id7                       = 2131230786;
        public static int id8                       = 2131230798;
        public static int id9                       = 2131230802;
        public static int id10                      = 2131230886;
        public static int id11                      = 2131231028;
        public static int id12                      = 2131231063;
        public static int id13                      = 2131231064;
        public static int id14                      = 2131231116;
        public static int id15                      = 2131231119;
        public static int id16                      = 2131231161;
        public static int id17                      = 2131231162;
        public static int id18                      = 2131231235;
        public static int id19                      = 2131231241;
        public static int id20                      = 2131231242;
        public static int id21                      = 2131231243;
        public static int id22                      = 2131231282;
        public static int id23                      = 2131231283;
        public static int id24                      = 2131231398;
        public static int id25                      = 2131231399;
        public static int id26                      = 2131231400;
        public static int id27Alt                   = 2131231406;
        public static int id28Alt                   = 2131231407;
        private Id() { }
    }
    /**
     * Inside Resources2 the simple name Integer resolves to this nested class, not
     * java.lang.Integer, so code placed here needs the fully qualified java.lang.Integer for the
     * boxed type.
     */
    public static final class Integer {
        public static int integer1            = 2131296260;
        private Integer() { }
    }
    public static final class Layout {
        public static int layout1             = 2131361942;
        public static int layout2             = 2131361943;
        public static int layout3             = 2131361946;
        public static int layout4             = 2131361947;
        public static int layout5             = 2131361948;
        public static int layout6             = 2131361949;
        private Layout() { }
    }
    public static final class Raw {
        public static int raw1                = 2131559342;
        private Raw() { }
    }
    /**
     * string1 to string5 are consecutive, and string6 and string7 form a second consecutive pair.
     */
    public static final class Strings {
        public static int string1                    = 2131624174;
        public static int string2                    = 2131624175;
        public static int string3                    = 2131624176;
        public static int string4                    = 2131624177;
        public static int string5                    = 2131624178;
        public static int string6                    = 2131624283;
        public static int string7                    = 2131624284;
        private Strings() { }
    }
    /**
     * The index constants are positions into the array of the same group, and each group restarts
     * at 0. They only stay valid while the array order does not change: inserting or removing an
     * element shifts every later position.
     */
    public static final class Styleable {
        /**
         * TEXT_ATTR_0 and TEXT_ATTR_1 cover both slots of TextAttrs.
         */
        public static int TEXT_ATTR_0                   = 0;
        public static int TEXT_ATTR_1                   = 1;
        /**
         * VIEW_ATTR_0 to VIEW_ATTR_2 cover the three slots of ViewAttrs. For example, VIEW_ATTR_2
         * selects ViewAttrs[2], which holds the value of Attr.attr1.
         */
        public static int VIEW_ATTR_0                   = 0;
        public static int VIEW_ATTR_1                   = 1;
        public static int VIEW_ATTR_2                   = 2;
        /**
         * COLOR_ATTR_0 to COLOR_ATTR_5 match the six slots of ColorAttrs. For example,
         * COLOR_ATTR_0 selects 2130903172, the value of Attr.attr3.
         */
        public static int COLOR_ATTR_0                  = 0;
        public static int COLOR_ATTR_1                  = 1;
        public static int COLOR_ATTR_2                  = 2;
        public static int COLOR_ATTR_3                  = 3;
        public static int COLOR_ATTR_4                  = 4;
        public static int COLOR_ATTR_5                  = 5;
        /**
         * CARD_ATTR_0 to CARD_ATTR_9 match the ten slots of CardAttrs. For example, CARD_ATTR_5
         * selects CardAttrs[5], which is 2130903170, the value of Attr.attr2. CARD_ATTR_9 selects
         * 2130903408, the value of Attr.attr12.
         */
        public static int CARD_ATTR_0                   = 0;
        public static int CARD_ATTR_1                   = 1;
        public static int CARD_ATTR_2                   = 2;
        public static int CARD_ATTR_3                   = 3;
        public static int CARD_ATTR_4                   = 4;
        public static int CARD_ATTR_5                   = 5;
        public static int CARD_ATTR_6                   = 6;
        public static int CARD_ATTR_7                   = 7;
        public static int CARD_ATTR_8                   = 8;
        public static int CARD_ATTR_9                   = 9;
        /**
         * IMAGE_ATTR_0 to IMAGE_ATTR_11 match the twelve slots of ImageAttrs. No value in
         * ImageAttrs appears in Attr.
         */
        public static int IMAGE_ATTR_0                  = 0;
        public static int IMAGE_ATTR_1                  = 1;
        public static int IMAGE_ATTR_2                  = 2;
        public static int IMAGE_ATTR_3                  = 3;
        public static int IMAGE_ATTR_4                  = 4;
        public static int IMAGE_ATTR_5                  = 5;
        public static int IMAGE_ATTR_6                  = 6;
        public static int IMAGE_ATTR_7                  = 7;
        public static int IMAGE_ATTR_8                  = 8;
        public static int IMAGE_ATTR_9                  = 9;
        public static int IMAGE_ATTR_10                 = 10;
        public static int IMAGE_ATTR_11                 = 11;
        /**
         * The arrays are public and mutable. A write to an element is seen by every reader, and
         * the index constants above assume the element order shown here.
         */
        public static int[] ViewAttrs = { 16843173, 16843551, 2130903084 };
        /**
         * The six values equal Attr.attr3 through Attr.attr8 in ascending order.
         */
        public static int[] ColorAttrs = { 2130903172, 2130903173, 2130903174, 2130903175, 2130903176, 2130903177 };
        /**
         * The first five values are outside the Attr range. The last five equal Attr.attr2, attr9,
         * attr10, attr11 and attr12, in that order.
         */
        public static int[] CardAttrs = { 16844082, 16844083, 16844095, 16844143, 16844144, 2130903170, 2130903178, 2130903179, 2130903180, 2130903408 };
        public static int[] ImageAttrs = { 16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051 };
        /**
         * TextAttrs[0] holds the same value as ViewAttrs[0], so one identifier sits at index 0 in
         * both groups.
         */
        public static int[] TextAttrs = { 16843173, 16844052 };
        private Styleable() { }
    }
}
