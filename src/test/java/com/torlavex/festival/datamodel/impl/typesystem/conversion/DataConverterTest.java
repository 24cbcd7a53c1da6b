package com.torlavex.festival.datamodel.impl.typesystem.conversion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.torlavex.festival.datamodel.TestGuid;
import com.torlavex.festival.datamodel.api.AttributeDefinition;
import com.torlavex.festival.datamodel.api.AttributeType;
import com.torlavex.festival.datamodel.api.exception.DataFormatException;
import com.torlavex.festival.datamodel.impl.typesystem.AttributeDefinitionImp;
import com.torlavex.festival.generalservices.PublicContextHolder;
import com.torlavex.festival.generalservices.logging.LogContext;

import java.lang.reflect.Proxy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Display values are checked and converted by the fundamental type of their definition.
 */
public class DataConverterTest
{
    @Before
    public void setUp()
    {
        PublicContextHolder.setLogContext(LogContext.UNKNOWN_LOG_CONTEXT);
    }

    @After
    public void tearDown()
    {
        PublicContextHolder.clear();
    }

    /**
     * The type proxy answers every call with the given fundamental type; precision is the number
     * of decimal places allowed.
     */
    private static AttributeDefinitionImp definition(AttributeDefinition.Type type, int precision)
    {
        AttributeDefinitionImp ad = (AttributeDefinitionImp)AttributeDefinitionImp.create(new TestGuid("ad"), null);
        ad.setAttributeType((AttributeType)Proxy.newProxyInstance(DataConverterTest.class.getClassLoader(),
                new Class<?>[]{AttributeType.class}, (proxy, method, args) -> type));
        ad.setPrecision(precision);
        return ad;
    }

    /**
     * Conversion must fail with exactly this reason; the value names the failing case.
     */
    private static void assertRejected(AttributeDefinitionImp ad, String value, DataFormatException.Reason reason)
    {
        try
        {
            ad.convertToServer(value);
            fail(value);
        }
        catch (DataFormatException e)
        {
            assertEquals(value, reason, e.getReason());
        }
    }

    @Test
    public void numbersAreCheckedAndSentTrimmed()
    {
        AttributeDefinitionImp integer = definition(AttributeDefinition.Type.NUMBER, 0);
        assertEquals("42", integer.convertToServer(" 42 "));
        // An empty value is passed on empty, not rejected as an invalid integer.
        assertEquals("", integer.convertToServer(""));
        assertRejected(integer, "4.2", DataFormatException.Reason.INVALID_INTEGER);

        AttributeDefinitionImp decimal = definition(AttributeDefinition.Type.DECIMAL, 2);
        assertEquals("1.25", decimal.convertToServer("1.25 "));
        // Precision 2 allows 1.25 but not 1.255.
        assertRejected(decimal, "1.255", DataFormatException.Reason.TOO_MUCH_PRECISION);
        assertRejected(decimal, "one", DataFormatException.Reason.INVALID_DECIMAL);
        // The precision limit is not applied to MONETARY: precision 0 still sends 1.255.
        assertEquals("1.255", definition(AttributeDefinition.Type.MONETARY, 0).convertToServer("1.255"));
    }

    @Test
    public void otherTypesPassUnchanged()
    {
        AttributeDefinitionImp text = definition(AttributeDefinition.Type.TEXT, 0);
        // Text is not trimmed in either direction.
        assertEquals(" 4.2x ", text.convertToServer(" 4.2x "));
        assertEquals(" 4.2x ", text.convertToDisplay(" 4.2x "));
    }
}
