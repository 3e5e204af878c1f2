/*
 * Lets Flink create a WelraRio catalog from the options given when the catalog is created. Flink
 * finds this factory by its identifier and asks which options are required and optional.
 * createCatalog then checks the supplied options against those sets before passing the four values
 * to the catalog constructor.
 */
package com.welrario.connector.flink.factory;

import com.welrario.connector.flink.catalog.WelraRioCatalog;
import com.welrario.connector.flink.catalog.WelraRioCatalogOptions;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.flink.configuration.ConfigOption;
import org.apache.flink.table.catalog.Catalog;
import org.apache.flink.table.factories.CatalogFactory;
import org.apache.flink.table.factories.FactoryUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds a WelraRioCatalog from four required options; no other options are declared.
 */
public class WelraRioCatalogFactory implements CatalogFactory {
    private static final Logger LOG = LoggerFactory.getLogger(WelraRioCatalogFactory.class);


    /**
     * Flink matches this against the catalog's 'type' option, e.g. 'type' = 'welrario'.
     */
    public static final String IDENTIFIER = "welrario";

    @Override
    public Catalog createCatalog(Context context) {
        final FactoryUtil.CatalogFactoryHelper helper = FactoryUtil.createCatalogFactoryHelper(this, context);
        // Validation runs before any option is read, so a missing required option or an undeclared
        // key fails here rather than reaching the catalog.
        helper.validate();
        // Arguments are positional: the catalog name, then database, username, password and
        // endpoint, in the order the constructor takes them.
        return new WelraRioCatalog(
                context.getName(),
                helper.getOptions().get(WelraRioCatalogOptions.DATABASE),
                helper.getOptions().get(WelraRioCatalogOptions.USERNAME),
                helper.getOptions().get(WelraRioCatalogOptions.PASSWORD),
                helper.getOptions().get(WelraRioCatalogOptions.ENDPOINT));
    }

    @Override
    public Set<ConfigOption<?>> requiredOptions() {
        Set<ConfigOption<?>> options = new HashSet<>();
        options.add(WelraRioCatalogOptions.DATABASE);
        options.add(WelraRioCatalogOptions.USERNAME);
        options.add(WelraRioCatalogOptions.PASSWORD);
        options.add(WelraRioCatalogOptions.ENDPOINT);
        return options;
    }

    @Override
    public Set<ConfigOption<?>> optionalOptions() {
        return Collections.emptySet();
    }

    @Override
    public String factoryIdentifier() {
        return IDENTIFIER;
    }
}
