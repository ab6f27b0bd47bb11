// Stand-in for Minecraft's net.minecraft.server.packs.PackType (not the real enum).
package net.minecraft.server.packs;

public enum PackType { CLIENT_RESOURCES }
