package com.torlavex.festival.datamodel.impl.typesystem.conversion;

import com.torlavex.festival.datamodel.api.AttributeDefinition;
import com.torlavex.festival.datamodel.api.exception.DataFormatException;
import com.torlavex.festival.datamodel.impl.typesystem.AttributeDefinitionImp;

import java.math.BigDecimal;

/**
 * Converts attribute values between the form the server stores and the form shown to users, and
 * checks display values, according to the fundamental type of an attribute definition. Numbers
 * are checked and sent without surrounding blanks; other types are passed as they are.
 */
public abstract class DataConverter
{
    public static DataConverter create(AttributeDefinitionImp attributeDefinition)
    {
        AttributeDefinition.Type type = attributeDefinition.getFundamentalType();
        // A definition without a fundamental type gets no checks.
        if (type == null)
        {
            return new PlainConverter();
        }
        switch (type)
        {
            case NUMBER:
                // NUMBER is parsed as a long: "12.5" and values beyond the long range are
                // rejected.
                return new IntegerConverter();
            case DECIMAL:
            case MONETARY:
                // The precision of the definition limits the number of decimal places.
                return new DecimalConverter(attributeDefinition.getPrecision());
            default:
                return new PlainConverter();
        }
    }

    public String toDisplay(String serverValue)
    {
        return serverValue;
    }

    /**
     * Checks the display value, then returns its server form.
     */
    public String toServer(String displayValue)
    {
        validateDisplay(displayValue);
        // Plain types are sent exactly as entered, surrounding blanks included.
        return displayValue;
    }

    /**
     * @throws DataFormatException when the value is not valid for the type.
     */
    public abstract void validateDisplay(String displayValue);

    private static boolean isEmpty(String value)
    {
        // Null and all-blank values are valid for every type and are not checked further.
        return value == null || value.trim().length() == 0;
    }

    static class PlainConverter extends DataConverter
    {
        @Override
        public void validateDisplay(String displayValue)
        {
        }
    }

    /**
     * Numbers are sent without surrounding blanks.
     */
    abstract static class NumberConverter extends DataConverter
    {
        @Override
        public String toServer(String displayValue)
        {
            validateDisplay(displayValue);
            // " 42 " is sent as "42" and an all-blank value as an empty string; null stays null.
            return displayValue == null ? null : displayValue.trim();
        }
    }

    static class IntegerConverter extends NumberConverter
    {
        @Override
        public void validateDisplay(String displayValue)
        {
            if (isEmpty(displayValue))
            {
                return;
            }
            try
            {
                Long.parseLong(displayValue.trim());
            }
            catch (NumberFormatException e)
            {
                throw new DataFormatException(DataFormatException.Reason.INVALID_INTEGER, displayValue);
            }
        }
    }

    static class DecimalConverter extends NumberConverter
    {
        /**
         * Maximum number of decimal places; 0 or less means no limit.
         */
        private final int precision;

        DecimalConverter(int precision)
        {
            this.precision = precision;
        }

        @Override
        public void validateDisplay(String displayValue)
        {
            if (isEmpty(displayValue))
            {
                return;
            }
            BigDecimal value;
            try
            {
                value = new BigDecimal(displayValue.trim());
            }
            catch (NumberFormatException e)
            {
                throw new DataFormatException(DataFormatException.Reason.INVALID_DECIMAL, displayValue);
            }
            // scale counts trailing zeros and can be negative: with precision 2, "3.145" (scale 3)
            // and "1.500" fail, while "1.50" and "1E+3" (scale -3) pass.
            if (precision > 0 && value.scale() > precision)
            {
                throw new DataFormatException(DataFormatException.Reason.TOO_MUCH_PRECISION, displayValue,
                                              Integer.valueOf(value.scale()), Integer.valueOf(precision));
            }
        }
    }
}
