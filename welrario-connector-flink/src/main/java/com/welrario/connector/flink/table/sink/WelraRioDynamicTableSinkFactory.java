/*
 * Flink table factory for the welrario connector. It declares which table options are required and
 * optional, checks a table's options against them, and builds the table sink from those options
 * and the catalog table's resolved schema.
 */
package com.welrario.connector.flink.table.sink;

import java.util.HashSet;
import java.util.Set;

import org.apache.flink.configuration.ConfigOption;
import org.apache.flink.table.connector.sink.DynamicTableSink;
import org.apache.flink.table.factories.DynamicTableSinkFactory;
import org.apache.flink.table.factories.FactoryUtil;

/**
 * Builds the welrario table sink from a table's options.
 */
public class WelraRioDynamicTableSinkFactory implements DynamicTableSinkFactory {

    /**
     * Flink picks this factory when a table's 'connector' option equals this value.
     */
    public static final String IDENTIFIER = "welrario";

    @Override
    public DynamicTableSink createDynamicTableSink(Context context) {
        FactoryUtil.TableFactoryHelper helper = FactoryUtil.createTableFactoryHelper(this, context);
        // Fails before any sink is built when a required option is missing or an unknown option is
        // set.
        helper.validate();
        return new WelraRioDynamicTableSink(new WelraRioSinkOptions(helper.getOptions()),
                context.getCatalogTable().getResolvedSchema());
    }

    @Override
    public String factoryIdentifier() {
        return IDENTIFIER;
    }

    @Override
    public Set<ConfigOption<?>> requiredOptions() {
        // All six must be set, and none of these options has a default.
        Set<ConfigOption<?>> options = new HashSet<>();
        options.add(WelraRioSinkOptions.JDBC_URL);
        options.add(WelraRioSinkOptions.LOAD_URL);
        options.add(WelraRioSinkOptions.DATABASE_NAME);
        options.add(WelraRioSinkOptions.TABLE_NAME);
        options.add(WelraRioSinkOptions.USERNAME);
        options.add(WelraRioSinkOptions.PASSWORD);
        return options;
    }

    @Override
    public Set<ConfigOption<?>> optionalOptions() {
        // Both have defaults in WelraRioSinkOptions: at-least-once and v2.
        Set<ConfigOption<?>> options = new HashSet<>();
        options.add(WelraRioSinkOptions.SINK_SEMANTIC);
        options.add(WelraRioSinkOptions.SINK_VERSION);
        return options;
    }
}
