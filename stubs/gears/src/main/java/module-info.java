/**
 * Stand-in for the maker's utility module, with the annotations package it carries.
 */
module com.e1c.chassis.gears
{
    requires com.google.common;

    exports com.e1c.annotations;
    exports com.e1c.chassis.gears.base;
    exports com.e1c.chassis.gears.bytesize;
    exports com.e1c.chassis.gears.time;
    exports com.e1c.chassis.gears.net;
}
