/**
 * Stand-in for the maker's config-schema API module: the interfaces, exceptions and error
 * infos that schema and config implementations share.
 */
module com.e1c.chassis.config.schema
{
    requires transitive com.e1c.chassis.gears;

    exports com.e1c.chassis.config.schema;
}
