/* Stand-in for ManasCore's ManasSkill: the base of every skill. */
package io.github.manasmods.manascore.skill.api;

public class ManasSkill {
}
