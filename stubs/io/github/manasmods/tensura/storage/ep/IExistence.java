/* Stand-in for Tensura's IExistence: an entity's EP, magicule and spiritual health. */
package io.github.manasmods.tensura.storage.ep;

public interface IExistence {
    double getEP();

    void setEP(double ep);

    double getMagicule();

    void setMagicule(double magicule);

    void setSpiritualHealth(double spiritualHealth);

    void setSkippingEPDrop(boolean skipping);

    void markDirty();
}
