package main;

/**
 * A monster's weapon. EventTable.spawnActors gives one to each monster below sprite 7, and
 * Hero.attack and Hero.guard hand the monster to it. Hero2.collideWith calls attack once the
 * player's blows bring the monster to a third of its maxHealth, and guard when sprite 4 is
 * staggered at two thirds and at one third.
 */
public final class Weapon {
    public Weapon() {
    }

    /**
     * The monster hits harder from now on: attackPower grows by half, e.g. 40 becomes 60.
     */
    final void attack(Hero hero) {
        hero.attackPower = (short) (hero.attackPower + (hero.attackPower >> 1));
    }

    /**
     * The monster braces itself: defense grows by half, e.g. 20 becomes 30.
     */
    final void guard(Hero hero) {
        hero.defense = (short) (hero.defense + (hero.defense >> 1));
    }
}
