/*
 * Describes a column value type as an immutable record of its fundamental type, three system
 * flags, a cloned constraint array and an optional colour list. It also supplies the constraint
 * kinds such a type can carry: locale, maximum length, enumeration and minimum/maximum bounds.
 * Each constraint builds its own entity tag, and the value type's getEtag joins the type fields
 * and then every non-null constraint tag inside list tokens, so two types with the same fields and
 * the same constraints in the same order yield the same tag. equals and hashCode follow those same
 * fields and constraints, and the colour list takes part in none of the three.
 */
package com.torlavex.festival.rmservices.impl.vo.core;

import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.generalservices.identity.ETag;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.rmservices.vo.core.ValueType;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.SortedMap;

public class ValueTypeImpl implements ValueType, ETag {

    private final FundamentalType type;
    private final boolean isSystemDefined;
    private final boolean isSystemMaintained;
    private final boolean isPrivate;
    /**
     * Cloned from the caller's varargs array at construction; the order of entries matters for
     * equals and getEtag, and null entries are kept but skipped by hashCode and getEtag.
     */
    private final Constraint<?>[] constraints;

    /**
     * Holds the caller's own reference rather than a copy, and is null when the shorter
     * constructor is used.
     */
    private List<String> colours;

    /**
     * Create a value type with a list of constraints.
     * Null valued constraints are ignored.
     * @param type
     * @param systemDefined
     * @param systemMaintained
     * @param isPrivate
     * @param constraint
     */
    public ValueTypeImpl(FundamentalType type, boolean systemDefined, boolean systemMaintained, boolean isPrivate, List<String> colours, Constraint<?>... constraint) {
        this.isSystemDefined = systemDefined;
        this.isSystemMaintained = systemMaintained;
        this.isPrivate = isPrivate;
        // Cloning means later writes to the caller's array, such as one passed explicitly instead
        // of as varargs, do not change this value type.
        this.constraints = constraint.clone();

        // Every listed constant is accepted, any other constant reaches the default branch, and a
        // null type throws NullPointerException at the switch itself before any case is tried.
        switch (type) {
        case OTHER:
        case DATETIME:
        case DATE:
        case ENUMERATION:
        case INTEGER:
        case TEXT:
        case STRING:
        case DECIMAL:
        case USERNAME:
            // The final field is assigned only in this branch, so every constructed instance has
            // one of the listed types.
            this.type = type;
            this.colours = colours;
            break;
        default:
            // This fails here only when assertions are enabled; otherwise the InternalException
            // below is thrown, and that throw is what lets the compiler accept the final field
            // staying unassigned on this path.
            assert false : "unimplemented case in switch";
            throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION,
                    "invalid type for ColumnType constructor: " + type);
        }
    }

    public ValueTypeImpl(FundamentalType type, boolean systemDefined, boolean systemMaintained, boolean isPrivate, Constraint<?>... constraint) {
        // Delegates with a null colour list, so getColours returns null for instances built this
        // way.
        this(type,systemDefined,systemMaintained,isPrivate, null, constraint);
    }

    @Override
    public FundamentalType getFundamentalType() {
        return this.type;
    }

    @Override
    public boolean isSystemDefined() {
        return this.isSystemDefined;
    }

    @Override
    public boolean isSystemMaintained() {
        return this.isSystemMaintained;
    }

    @Override
    public boolean isPrivate() {
        return this.isPrivate;
    }

    @Override
    public Constraint<?>[] getConstraints() {
        // clone to return a defensive copy as a safe reference
        return this.constraints.clone();
    }

    /**
     * Use this to constrain values based on locales
     * @param <T>
     */
    public static class LocaleConstraint<T> implements Constraint<T>, ETag {
        private final Locale locale;

        /**
         * A null locale is allowed; equals, hashCode and getEtag each handle it as a separate
         * case.
         */
        public LocaleConstraint(Locale locale) {
            this.locale = locale;
        }

        public Locale getLocale() {
            return this.locale;
        }

        @Override
        public String toString() {
            StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append("constraint=(");
            stringBuffer.append("locale = ");
            stringBuffer.append(locale);
            stringBuffer.append(")");
            return stringBuffer.toString();
        }

        public String getEtag() {
            StringBuffer eTag = new StringBuffer();
            eTag.append(ETag.Token.START_ETAG.getToken());

            // A null locale writes the digit 1 after LOCALE instead of a locale string, for
            // example LOCALE1 versus LOCALEen_GB.
            eTag.append("LOCALE" + (locale == null ? 1 : locale.toString()));

            eTag.append(ETag.Token.END_ETAG.getToken());
            LogSystem.debug(getClass(), "eTag <{0}>", eTag.toString());
            return eTag.toString();
        }

        @Override
        public int hashCode() {
            final int prime = 18;
            int result = 1;
            // Expands to 1 + 18 * 1 + hash, so the result is 19 plus the locale's hash, or exactly
            // 19 for a null locale.
            result += prime * result + ((locale == null) ? 0 : locale.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            else if (null == obj) {
                return false;
            }
            else if (obj instanceof LocaleConstraint) {
                // The type argument is not checked at run time, so constraints built with
                // different T but the same locale are equal.
                LocaleConstraint<T> lc = (LocaleConstraint<T>) obj;
                // Two null locales are equal and exactly one null is unequal; otherwise
                // Locale.equals decides.
                if (null == lc.getLocale() && null == this.getLocale()) {
                    return true;
                }
                else if (null == lc.getLocale() || null == this.getLocale()) {
                    return false;
                }
                else if (lc.getLocale().equals(this.getLocale())){
                    return true;
                }
                else {
                    return false;
                }
            }
            else {
                return false;
            }
        }
    }

    /**
     * Use this to set a max length constraint
     * @param <T>
     */
    public static class LengthConstraint<T> implements Constraint<T>, ETag {
        /**
         * Stored as given and may be null; being generic, it is described only through its own
         * toString and hashCode.
         */
        private final T maxLength;

        public LengthConstraint(T maxLength) {
            this.maxLength = maxLength;
        }

        public T getMaxLength() {
            return this.maxLength;
        }

        @Override
        public String toString() {
            StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append("constraint=(");
            stringBuffer.append("length < ");
            stringBuffer.append(maxLength);
            stringBuffer.append(")");
            return stringBuffer.toString();
        }

        public String getEtag() {
            StringBuffer eTag = new StringBuffer();
            eTag.append(ETag.Token.START_ETAG.getToken());

            // A null maximum writes MAXL2, while an Integer maximum of 255 writes MAXL255.
            eTag.append("MAXL" + (maxLength == null ? 2 : maxLength.toString()));

            eTag.append(ETag.Token.END_ETAG.getToken());
            LogSystem.debug(getClass(), "eTag <{0}>", eTag.toString());
            return eTag.toString();
        }

        @Override
        public int hashCode() {
            final int prime = 19;
            int result = 1;
            // Gives 20 plus the maximum's hash, so an Integer maximum of 255 hashes to 275 and a
            // null maximum to 20.
            result += prime * result + ((maxLength == null) ? 0 : maxLength.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj instanceof LengthConstraint) {
                LengthConstraint<T> o = (LengthConstraint<T>) obj;
                // The maximum lengths are compared null-safely, so a null maximum equals only a
                // null maximum.
                if (!Objects.equals(o.getMaxLength(), this.getMaxLength())) {
                    return false;
                }

                return true;
            }
            else {
                return false;
            }
        }
    }

    public static class EnumerationConstraint<T> implements Constraint<T>, ETag {

        private final boolean multiValue;
        /**
         * Held as given rather than copied and returned as the same map by getEnumerationValues,
         * so changes through either reference alter equality, hashing and the tag.
         */
        private final SortedMap<Integer, String> enumerationValues;

        /**
         * Note: the map must be sorted by the numerical key identifying this enum value
         *
         * @param multiValue
         * @param enumerationValues
         */
        public EnumerationConstraint(boolean multiValue, SortedMap<Integer, String> enumerationValues) {
            this.multiValue = multiValue;
            this.enumerationValues = enumerationValues;
        }

        public boolean isMultiValue() {
            return this.multiValue;
        }

        /** sorted by key
         */
        public SortedMap<Integer, String> getEnumerationValues() {
            return this.enumerationValues;
        }

        @Override
        public String toString() {
            StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append("multiValue=(");
            stringBuffer.append(multiValue);
            stringBuffer.append(" < enumerationValues < ");
            stringBuffer.append(enumerationValues);
            stringBuffer.append(")");
            return stringBuffer.toString();
        }

        public String getEtag() {
            StringBuffer eTag = new StringBuffer();
            eTag.append(ETag.Token.START_ETAG.getToken());

            // The map's toString lists entries in key order, so the tag follows the sorted keys; a
            // null map writes ENUM3.
            eTag.append("ENUM" + (enumerationValues == null ? 3 : enumerationValues.toString()));
            eTag.append(ETag.Token.ELEMENT.getToken());

            eTag.append("MULTI" + ((Boolean)multiValue).toString());
            eTag.append(ETag.Token.END_ETAG.getToken());
            LogSystem.debug(getClass(), "eTag <{0}>", eTag.toString());
            return eTag.toString();
        }

        @Override
        public int hashCode() {
            final int prime = 13;
            int result = 1;
            // This gives 1 + 13 + the map's hash, and the next line adds Boolean.hashCode of the
            // flag, which is 1231 for true and 1237 for false.
            result += prime * result + ((enumerationValues == null) ? 0 : enumerationValues.hashCode());
            result += ((Boolean)multiValue).hashCode();
            return result;
        }

        @SuppressWarnings("unchecked")
        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj instanceof EnumerationConstraint) {
                EnumerationConstraint<T> o = (EnumerationConstraint) obj;

                // Equality needs the same key-to-value entries, decided by the map's own equals,
                // and the same multiValue flag.
                if (!o.getEnumerationValues().equals(this.getEnumerationValues())) {
                    return false;
                }
                if (o.isMultiValue() != this.isMultiValue()) {
                    return false;
                }

                return true;
            }
            else {
                return false;
            }
        }
    }

    /**
     * Bounds are stored as given and may be null; the class only records them for display, tagging
     * and equality.
     */
    public static class MinMaxConstraint<T> implements Constraint<T>, ETag {

        private final T minimumValue;
        private final T maximumValue;

        public MinMaxConstraint(T minimumValue, T maximumValue) {
            this.maximumValue = maximumValue;
            this.minimumValue = minimumValue;
        }

        public T getMinimumValue() {
            return this.minimumValue;
        }

        public T getMaximumValue() {
            return this.maximumValue;
        }

        @Override
        public String toString() {
            StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append("constraint=(");
            stringBuffer.append(minimumValue);
            stringBuffer.append(" < value < ");
            stringBuffer.append(maximumValue);
            stringBuffer.append(")");
            return stringBuffer.toString();
        }

        public String getEtag() {
            StringBuffer eTag = new StringBuffer();
            eTag.append(ETag.Token.START_ETAG.getToken());

            // Null bounds write MIN4 and MAX5, and the two parts are separated by the element
            // token.
            eTag.append("MIN" + (minimumValue == null ? 4 : minimumValue.toString()));
            eTag.append(ETag.Token.ELEMENT.getToken());

            eTag.append("MAX" + (maximumValue == null ? 5 : maximumValue.toString()));
            eTag.append(ETag.Token.END_ETAG.getToken());
            LogSystem.debug(getClass(), "eTag <{0}>", eTag.toString());
            return eTag.toString();
        }

        @Override
        public int hashCode() {
            final int prime = 13;
            int result = 1;
            // After this line result is 14 plus the minimum's hash, and the next line adds 13
            // times that plus the maximum's hash. For Integer bounds 0 and 10 this gives 14, then
            // 14 + 182 + 10 = 206, while swapped bounds give 24, then 24 + 312 + 0 = 336.
            result += prime * result + ((minimumValue == null) ? 0 : minimumValue.hashCode());
            result += prime * result + ((maximumValue == null) ? 0 : maximumValue.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj instanceof MinMaxConstraint) {
                MinMaxConstraint<T> o = (MinMaxConstraint<T>) obj;

                // Both bounds are compared null-safely, so a null bound equals only a null bound.
                if (!Objects.equals(o.getMinimumValue(), this.getMinimumValue())) {
                    return false;
                }
                if (!Objects.equals(o.getMaximumValue(), this.getMaximumValue())) {
                    return false;
                }

                return true;
            }
            else {
                return false;
            }
        }
    }

    @Override
    public int hashCode() {
        final int prime = 15;
        int result = 1;
        // The type's name string is hashed because String.hashCode depends only on the characters,
        // so this term is the same in every run; Boolean.hashCode of each flag is then added.
        result += prime * result + ((getFundamentalType() == null) ? 0 : getFundamentalType().toString().hashCode());
        result += ((Boolean)isSystemDefined).hashCode();
        result += ((Boolean)isSystemMaintained).hashCode();
        result += ((Boolean)isPrivate).hashCode();
        // getConstraints returns a fresh clone on each call. Null entries are skipped and the sum
        // does not depend on order, which still agrees with equals because equal arrays give equal
        // sums.
        Constraint<?>[] c = this.getConstraints();
        if (c != null) {
            for (int i = 0; i < c.length; i++) {
                if (c[i] != null)
                    result += c[i].hashCode();
            }
        }
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Any ValueType implementation can equal this one, since the comparison goes through the
        // interface getters only.
        if (obj instanceof ValueType) {
            ValueType o = (ValueType) obj;
            if (o.isSystemDefined() != this.isSystemDefined) {
                return false;
            }
            if (o.isSystemMaintained() != this.isSystemMaintained) {
                return false;
            }
            if (o.isPrivate() != this.isPrivate) {
                return false;
            }
            if (!o.getFundamentalType().equals(this.getFundamentalType())) {
                return false;
            }
            // Arrays.equals compares position by position with each constraint's equals, so the
            // same constraints in another order, or with a null in a different slot, are unequal.
            if (!Arrays.equals(o.getConstraints(), this.getConstraints())) {
                return false;
            }
            return true;
        }
        else {
            return false;
        }
    }

    public String getEtag() {
        StringBuffer eTag = new StringBuffer();
        eTag.append(ETag.Token.START_ETAG.getToken());

        // The type is written by name, for example FTSTRING, followed by SDtrue or SDfalse and the
        // other flags.
        eTag.append("FT" + (getFundamentalType() == null ? 0 : getFundamentalType().toString()));
        eTag.append(ETag.Token.ELEMENT.getToken());

        eTag.append("SD" + ((Boolean)isSystemDefined).toString());
        eTag.append(ETag.Token.ELEMENT.getToken());

        eTag.append("SM" + ((Boolean)isSystemMaintained).toString());
        eTag.append(ETag.Token.ELEMENT.getToken());

        eTag.append("P" + ((Boolean)isPrivate).toString());

        // The constructor always stores a cloned array, so this section is always written, even
        // for zero constraints, as CONSTRAINTS followed by the start and end list tokens.
        Constraint<?>[] c = this.getConstraints();
        if (c != null) {
            eTag.append(ETag.Token.ELEMENT.getToken());
            eTag.append("CONSTRAINTS");
            eTag.append(ETag.Token.START_LIST.getToken());
            for (int i = 0; i < c.length; i++) {
                if (c[i] != null) {
                    // Each included tag, the last one too, is followed by an element token, and
                    // null entries are left out of the tag entirely.
                    eTag.append(c[i].getEtag() + ETag.Token.ELEMENT.getToken());
                }
            }
            eTag.append(ETag.Token.END_LIST.getToken());
        }

        eTag.append(ETag.Token.END_ETAG.getToken());
        LogSystem.debug(getClass(), "eTag <{0}>", eTag.toString());
        return eTag.toString();
    }

    /**
     * Returns the stored reference itself, which is null when no colour list was given.
     */
    public List<String> getColours(){
        return this.colours;
    }

    /**
     * Every constraint kind must supply an entity tag so that the owning value type can embed it
     * in its own tag.
     */
    public interface Constraint<T> {
        String getEtag();
    }
}
