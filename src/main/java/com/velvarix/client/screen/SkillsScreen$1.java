package com.velvarix.client.screen;

/**
 * Declares no members and is not referenced by the other classes here.
 */
class SkillsScreen$1 {
}
