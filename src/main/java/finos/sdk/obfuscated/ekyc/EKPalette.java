/*
 * Holds twenty colour ints and exposes them under screen role names, with value equality, so two
 * palettes built from the same twenty ints compare and hash equal. Each role getter returns one
 * stored field, and several roles share a field, so one constructor argument can recolour many
 * roles at once. toString, hashCode and equals all walk the fields in declaration order, and the
 * constructor takes them in that same order.
 */
package finos.sdk.obfuscated.ekyc;

final public class EKPalette {
    public final int ink;
    public final int ink2;
    public final int muted;
    public final int hair;
    public final int bg;
    public final int surface;
    /**
     * No role getter returns card, warning, warningSoft, cardTeal, cardCream, liveness or nfcBlue,
     * so these are reached only through their public fields.
     */
    public final int card;
    public final int primary;
    public final int primaryDim;
    public final int primarySoft;
    public final int success;
    public final int successSoft;
    public final int warning;
    public final int warningSoft;
    public final int error;
    public final int errorSoft;
    public final int cardTeal;
    public final int cardCream;

    public final int liveness;

    public final int nfcBlue;

    // Role names the screens read (Kotlin sees getTitleColor() as titleColor); each returns one of
    // the twenty colours above.
    public final int getTitleColor() { return ink; }
    /**
     * Like getTitleColor above, this and getTextColor return ink, so changing ink changes all
     * three roles.
     */
    public final int getTextPrimary() { return ink; }
    public final int getTextColor() { return ink; }
    /**
     * The subtitle, secondary-text and body roles all return muted.
     */
    public final int getSubtitleColor() { return muted; }
    public final int getTextSecondary() { return muted; }
    public final int getBodyColor() { return muted; }
    /**
     * getAccentColor returns ink2 while getAccent below returns primary, so the two similar names
     * give different colours.
     */
    public final int getAccentColor() { return ink2; }
    public final int getBorderColor() { return hair; }
    public final int getDividerColor() { return hair; }
    public final int getBackground() { return bg; }
    /**
     * getColor, getAccent and getIconColor share primary, and getSecondary returns primaryDim
     * because there is no separate secondary field.
     */
    public final int getColor() { return primary; }
    public final int getAccent() { return primary; }
    public final int getIconColor() { return primary; }
    public final int getSecondary() { return primaryDim; }
    public final int getSuccessColor() { return success; }
    /**
     * These background roles come from the soft variants: success from successSoft, error from
     * errorSoft and icon from primarySoft.
     */
    public final int getSuccessBackground() { return successSoft; }
    public final int getErrorBackground() { return errorSoft; }
    public final int getIconBackground() { return primarySoft; }
    /**
     * The button background returns surface, not a primary colour.
     */
    public final int getButtonBackground() { return surface; }
    /**
     * The circle, glow-centre, badge and badge-text roles all draw on the error pair, and the glow
     * edge returns bg, the same value as getBackground.
     */
    public final int getCircleColor() { return error; }
    public final int getGlowCenterColor() { return errorSoft; }
    public final int getGlowEdgeColor() { return bg; }
    public final int getBadgeColor() { return errorSoft; }
    public final int getBadgeTextColor() { return error; }

    @Override
    public final String toString() {
        // Prints each colour as a signed decimal int, in declaration order.
        return "EKPalette(ink=" + ink + ", ink2=" + ink2 + ", muted=" + muted + ", hair=" + hair + ", bg="
                + bg + ", surface=" + surface + ", card=" + card + ", primary=" + primary + ", primaryDim=" + primaryDim
                + ", primarySoft=" + primarySoft + ", success=" + success + ", successSoft=" + successSoft + ", warning=" + warning
                + ", warningSoft=" + warningSoft + ", error=" + error + ", errorSoft=" + errorSoft + ", cardTeal=" + cardTeal
                + ", cardCream=" + cardCream + ", liveness=" + liveness + ", nfcBlue=" + nfcBlue + ")";
    }

    @Override
    public final int hashCode() {
        // Folds all twenty fields as ((ink*31 + ink2)*31 + muted)*31 and so on, with nfcBlue added
        // last and not multiplied. Int overflow wraps silently, which only mixes the bits.
        int result = Integer.hashCode(ink) * 31;
        result = HashUtil.combineHash(ink2, result, 31);
        result = HashUtil.combineHash(muted, result, 31);
        result = HashUtil.combineHash(hair, result, 31);
        result = HashUtil.combineHash(bg, result, 31);
        result = HashUtil.combineHash(surface, result, 31);
        result = HashUtil.combineHash(card, result, 31);
        result = HashUtil.combineHash(primary, result, 31);
        result = HashUtil.combineHash(primaryDim, result, 31);
        result = HashUtil.combineHash(primarySoft, result, 31);
        result = HashUtil.combineHash(success, result, 31);
        result = HashUtil.combineHash(successSoft, result, 31);
        result = HashUtil.combineHash(warning, result, 31);
        result = HashUtil.combineHash(warningSoft, result, 31);
        result = HashUtil.combineHash(error, result, 31);
        result = HashUtil.combineHash(errorSoft, result, 31);
        result = HashUtil.combineHash(cardTeal, result, 31);
        result = HashUtil.combineHash(cardCream, result, 31);
        result = HashUtil.combineHash(liveness, result, 31);
        return Integer.hashCode(nfcBlue) + result;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof EKPalette other)) {
            return false;
        }
        // Compares the same twenty fields that hashCode reads and returns at the first mismatch,
        // so equal palettes always hash alike. Any new field must go into equals, hashCode,
        // toString and the constructor together.
        if (ink != other.ink) {
            return false;
        }
        if (ink2 != other.ink2) {
            return false;
        }
        if (muted != other.muted) {
            return false;
        }
        if (hair != other.hair) {
            return false;
        }
        if (bg != other.bg) {
            return false;
        }
        if (surface != other.surface) {
            return false;
        }
        if (card != other.card) {
            return false;
        }
        if (primary != other.primary) {
            return false;
        }
        if (primaryDim != other.primaryDim) {
            return false;
        }
        if (primarySoft != other.primarySoft) {
            return false;
        }
        if (success != other.success) {
            return false;
        }
        if (successSoft != other.successSoft) {
            return false;
        }
        if (warning != other.warning) {
            return false;
        }
        if (warningSoft != other.warningSoft) {
            return false;
        }
        if (error != other.error) {
            return false;
        }
        if (errorSoft != other.errorSoft) {
            return false;
        }
        if (cardTeal != other.cardTeal) {
            return false;
        }
        if (cardCream != other.cardCream) {
            return false;
        }
        if (liveness != other.liveness) {
            return false;
        }
        if (nfcBlue != other.nfcBlue) {
            return false;
        }
        return true;
    }

    /**
     * All twenty parameters are positional ints in declaration order, so swapping two arguments
     * still compiles and silently exchanges those roles.
     */
    public EKPalette(int ink, int ink2, int muted, int hair, int bg, int surface, int card, int primary, int primaryDim, int primarySoft, int success, int successSoft, int warning, int warningSoft, int error, int errorSoft, int cardTeal, int cardCream, int liveness, int nfcBlue) {
        this.ink = ink;
        this.ink2 = ink2;
        this.muted = muted;
        this.hair = hair;
        this.bg = bg;
        this.surface = surface;
        this.card = card;
        this.primary = primary;
        this.primaryDim = primaryDim;
        this.primarySoft = primarySoft;
        this.success = success;
        this.successSoft = successSoft;
        this.warning = warning;
        this.warningSoft = warningSoft;
        this.error = error;
        this.errorSoft = errorSoft;
        this.cardTeal = cardTeal;
        this.cardCream = cardCream;
        this.liveness = liveness;
        this.nfcBlue = nfcBlue;
    }
}
