/*
 * Builds the metadata of one named persistence unit from a persistence XML source that is chosen
 * once, at construction. The constructor reads the override map. One property swaps the
 * class-loader-based URL loader for an in-memory loader given that property's value, and another
 * fixes the parsing policy. createInfo asks the chosen loader for the unit's element and source
 * URL under that policy, then passes them with the class loader to PersistenceUnitInfoXmlReader.
 */
package com.bralevo.jpa.core;

import com.bralevo.jpa.core.config.ConfigurationParser.StrictXmlParsing;
import com.bralevo.jpa.metadata.reader.xml.InMemoryPersistenceXmlLoader;
import com.bralevo.jpa.metadata.reader.xml.PersistenceUnitInfoXmlReader;
import com.bralevo.jpa.metadata.reader.xml.PersistenceUnitLoadResult;
import com.bralevo.jpa.metadata.reader.xml.PersistenceXmlLoader;
import com.bralevo.jpa.metadata.reader.xml.StandalonePersistenceUnitInfo;
import com.bralevo.jpa.metadata.reader.xml.UrlPersistenceXmlLoader;
import com.bralevo.jpa.util.RuntimeResourceLoader;

import java.io.IOException;
import java.util.Map;

import javax.persistence.PersistenceException;

import static com.bralevo.jpa.core.config.ConfigurationParser.StrictXmlParsing.Default;
import static com.bralevo.jpa.core.config.ConfigurationParser.StrictXmlParsing.Relaxed;
import static com.bralevo.jpa.core.config.ConfigurationParser.StrictXmlParsing.Strict;
import static com.bralevo.jpa.core.config.ConfigurationProperties.OVERRIDE_PERSISTENCE_XML;
import static com.bralevo.jpa.core.config.ConfigurationProperties.STRICT_XML_VALIDATION;

/**
 * A {@link PersistenceUnitInfoProvider} implementation that retrieves persistence unit information
 * from an XML configuration.
 */
public class XmlPersistenceUnitInfoProvider implements PersistenceUnitInfoProvider
{
    private final String unitName;
    private final PersistenceXmlLoader xmlLoader;
    private final StrictXmlParsing strictValidation;
    private final ClassLoader loader;

    public XmlPersistenceUnitInfoProvider(String unitName, ClassLoader loader,
        Map<String, String> propsOverride)
    {
        this.unitName = unitName;
        // A null map counts as having no overrides, so both checks guard against null before
        // calling containsKey.
        boolean isOverride = propsOverride != null
            && propsOverride.containsKey(OVERRIDE_PERSISTENCE_XML.propertyName());
        // Only the key's presence picks the in-memory loader; its value is passed on as it is,
        // even when null.
        xmlLoader = isOverride
            ? new InMemoryPersistenceXmlLoader(
                propsOverride.get(OVERRIDE_PERSISTENCE_XML.propertyName()))
            : new UrlPersistenceXmlLoader(new RuntimeResourceLoader(loader));
        boolean hasParsingPolicy = propsOverride != null
            && propsOverride.containsKey(STRICT_XML_VALIDATION.propertyName());
        // Key absent gives Default. Key present with a value parseBoolean accepts ("true" in any
        // case) gives Strict. Any other value, including null or "yes", gives Relaxed.
        strictValidation = hasParsingPolicy
            ? (Boolean.parseBoolean(propsOverride.get(STRICT_XML_VALIDATION.propertyName())))
            ? Strict : Relaxed
            : Default;
        this.loader = loader;
    }

    @Override
    public StandalonePersistenceUnitInfo createInfo(Map<String, String> propsOverride)
        throws PersistenceException
    {
        try
        {
            // Loading and parsing run again on every call and nothing is cached. An IOException
            // becomes a PersistenceException naming the unit; other exceptions pass through.
            PersistenceUnitLoadResult loadResult = xmlLoader.load(unitName, strictValidation);
            return new PersistenceUnitInfoXmlReader().parse(
                loadResult.element, loadResult.url, loader);
        } catch (IOException exc)
        {
            throw new PersistenceException("Could not process xml persistence unit " + unitName, exc);
        }
    }

}
