// Stand-in for AutoConfig's me.shedaniel.autoconfig.ConfigData (not the real one).
package me.shedaniel.autoconfig;

/** Marker for a config class (public fields, no-arg constructor) that AutoConfig stores. */
public interface ConfigData {
}
