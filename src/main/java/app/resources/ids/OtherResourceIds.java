/*
 * Holds a second set of integer identifiers in nested static holders for dimen, drawable, id and
 * raw kinds, read by qualified name. DimenIds, DrawableIds and IdIds share names with holders in
 * ResourceIds but not their values, so the outer class name decides which set is read. The fields
 * are public, static and not final, so they can be reassigned and are not compile-time constants.
 */
package app.resources.ids;

/**
 * The other resource IDs
 */
public final class OtherResourceIds {
    /**
     * The private constructor blocks instances, and each nested holder does the same with its own.
     */
    private OtherResourceIds() {
    }

    /**
     * The dimen resource IDs
     */
    public static final class DimenIds {
        /**
         * The 35 values rise in the same order as the names, which run A to Z and then A2 to I2.
         * None equals a value in ResourceIds.DimenIds.
         */
        public static int dimenA = 2131165268;
        public static int dimenB = 2131165278;
        public static int dimenC = 2131165279;
        public static int dimenD = 2131165280;
        public static int dimenE = 2131165281;
        public static int dimenF = 2131165282;
        public static int dimenG = 2131165283;
        public static int dimenH = 2131165285;
        public static int dimenI = 2131165286;
        public static int dimenJ = 2131165287;
        public static int dimenK = 2131165288;
        public static int dimenL = 2131165291;
        public static int dimenM = 2131165304;
        public static int dimenN = 2131165305;
        public static int dimenO = 2131165327;
        public static int dimenP = 2131165390;
        public static int dimenQ = 2131165574;
        public static int dimenR = 2131165604;
        public static int dimenS = 2131165605;
        public static int dimenT = 2131165606;
        public static int dimenU = 2131165607;
        public static int dimenV = 2131165608;
        public static int dimenW = 2131165609;
        public static int dimenX = 2131165610;
        public static int dimenY = 2131165611;
        public static int dimenZ = 2131165687;
        public static int dimenA2 = 2131165688;
        public static int dimenB2 = 2131165696;
        public static int dimenC2 = 2131165732;
        public static int dimenD2 = 2131165770;
        public static int dimenE2 = 2131165771;
        public static int dimenF2 = 2131165773;
        public static int dimenG2 = 2131165774;
        public static int dimenH2 = 2131165775;
        public static int dimenI2 = 2131165814;

        private DimenIds() {
        }
    }

    /**
     * The drawable resource IDs
     */
    public static final class DrawableIds {
        /**
         * Ascending and distinct values, none shared with ResourceIds.DrawableIds, e.g. drawableJ
         * here is 2131231401 while ResourceIds.DrawableIds has 2131231400 and 2131231406 around
         * it.
         */
        public static int drawableA = 2131230804;
        public static int drawableB = 2131230836;
        public static int drawableC = 2131231156;
        public static int drawableD = 2131231194;
        public static int drawableE = 2131231195;
        public static int drawableF = 2131231196;
        public static int drawableG = 2131231197;
        public static int drawableH = 2131231198;
        public static int drawableI = 2131231199;
        public static int drawableJ = 2131231401;

        private DrawableIds() {
        }
    }

    /**
     * The id resource IDs
     */
    public static final class IdIds {
        /**
         * The 28 fields run idA to idZ, then idA2 and idB2, with values in ascending order.
         */
        public static int idA = 2131558401;
        public static int idB = 2131558405;
        public static int idC = 2131558406;
        public static int idD = 2131558407;
        public static int idE = 2131558410;
        public static int idF = 2131558417;
        public static int idG = 2131558422;
        public static int idH = 2131558424;
        public static int idI = 2131558448;
        public static int idJ = 2131558449;
        public static int idK = 2131558611;
        public static int idL = 2131558618;
        public static int idM = 2131558691;
        public static int idN = 2131558703;
        public static int idO = 2131558751;
        public static int idP = 2131558768;
        public static int idQ = 2131558769;
        public static int idR = 2131558818;
        public static int idS = 2131559259;
        public static int idT = 2131559267;
        public static int idU = 2131559286;
        public static int idV = 2131559309;
        public static int idW = 2131559315;
        public static int idX = 2131559344;
        public static int idY = 2131559345;
        public static int idZ = 2131559349;
        public static int idA2 = 2131559350;
        public static int idB2 = 2131559351;

        private IdIds() {
        }
    }

    /**
     * The raw resource IDs
     */
    public static final class RawIds {
        /**
         * ResourceIds has no raw holder, so these three fields are the only raw identifiers in
         * either class.
         */
        public static int rawA = 2131361827;
        public static int rawB = 2131361853;
        public static int rawC = 2131361969;

        private RawIds() {
        }
    }
}
