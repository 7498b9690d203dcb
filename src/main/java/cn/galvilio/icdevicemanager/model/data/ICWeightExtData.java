/*
 * Holds per-segment figures for one weighing as four groups of five doubles, covering left_arm,
 * right_arm, left_leg, right_leg and all_body: an unsuffixed group, a _kg group, a _muscle group
 * and a _muscle_kg group. Each accessor reads or writes one field with no conversion, and nothing
 * keeps the groups consistent with each other, so a _kg value is never derived from its partner
 * here. All twenty fields start at 0.0. The record is reached through ICWeightData's extData
 * field, and toString prints every field.
 */
package cn.galvilio.icdevicemanager.model.data;

/**
 * Implements Cloneable so that Object.clone in clone succeeds. As with ICWeightData, an instance
 * is filled field by field after the implicit no-argument constructor runs.
 */
public class ICWeightExtData implements Cloneable {
    // 左手
    public double left_arm;
    // 右手
    public double right_arm;
    // 左腿
    public double left_leg;
    // 右腿
    public double right_leg;
    // 躯干 all
    public double all_body;

    // 左手 Kg
    public double left_arm_kg;
    // 右手 Kg
    public double right_arm_kg;
    // 左腿 Kg
    public double left_leg_kg;
    // 右腿 Kg
    public double right_leg_kg;
    // 躯干 all Kg
    public double all_body_kg;

    // 左手肌肉 %
    public double left_arm_muscle;
    // 右手肌肉 %
    public double right_arm_muscle;
    // 左腿肌肉 %
    public double left_leg_muscle;
    // 右腿肌肉 %
    public double right_leg_muscle;
    // 躯干肌肉 %
    public double all_body_muscle;

    // 左手肌肉 KG
    public double left_arm_muscle_kg;
    // 右手肌肉 KG
    public double right_arm_muscle_kg;
    // 左腿肌肉 KG
    public double left_leg_muscle_kg;
    // 右腿肌肉 KG
    public double right_leg_muscle_kg;
    // 躯干肌肉 KG
    public double all_body_muscle_kg;

    /**
     * clone is protected here, unlike the public ICWeightData.clone, so only code in this package
     * or in subclasses can call it. ICWeightData.clone does not call it, which is why a cloned
     * ICWeightData still points at the same ICWeightExtData.
     */
    @Override
    protected ICWeightExtData clone() {
        try {
            // Every field is a primitive double, so the copy that Object.clone returns shares no
            // state with the original.
            return (ICWeightExtData) super.clone();
        } catch (CloneNotSupportedException e) {
            // This branch is not reached while the class implements Cloneable. It exists only for
            // the checked exception, printing the trace and returning null.
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The unsuffixed accessors return whatever was set, with no unit attached in code, so callers
     * must know which meaning the producer used.
     */
    public double getLeft_arm() {
        return left_arm;
    }

    public void setLeft_arm(double left_arm) {
        this.left_arm = left_arm;
    }

    public double getRight_arm() {
        return right_arm;
    }

    public void setRight_arm(double right_arm) {
        this.right_arm = right_arm;
    }

    public double getLeft_leg() {
        return left_leg;
    }

    public void setLeft_leg(double left_leg) {
        this.left_leg = left_leg;
    }

    public double getRight_leg() {
        return right_leg;
    }

    public void setRight_leg(double right_leg) {
        this.right_leg = right_leg;
    }

    public double getAll_body() {
        return all_body;
    }

    public void setAll_body(double all_body) {
        this.all_body = all_body;
    }

    /**
     * The muscle accessors store values exactly as given. No check keeps them within 0 to 100 or
     * ties them to the matching _muscle_kg field.
     */
    public double getLeft_arm_muscle() {
        return left_arm_muscle;
    }

    public void setLeft_arm_muscle(double left_arm_muscle) {
        this.left_arm_muscle = left_arm_muscle;
    }

    public double getRight_arm_muscle() {
        return right_arm_muscle;
    }

    public void setRight_arm_muscle(double right_arm_muscle) {
        this.right_arm_muscle = right_arm_muscle;
    }

    public double getLeft_leg_muscle() {
        return left_leg_muscle;
    }

    public void setLeft_leg_muscle(double left_leg_muscle) {
        this.left_leg_muscle = left_leg_muscle;
    }

    public double getRight_leg_muscle() {
        return right_leg_muscle;
    }

    public void setRight_leg_muscle(double right_leg_muscle) {
        this.right_leg_muscle = right_leg_muscle;
    }

    public double getAll_body_muscle() {
        return all_body_muscle;
    }

    public void setAll_body_muscle(double all_body_muscle) {
        this.all_body_muscle = all_body_muscle;
    }

    /**
     * For example, setting left_arm_kg to 3.2 leaves left_arm unchanged, because the two are
     * separate fields.
     */
    public double getLeft_arm_kg() {
        return left_arm_kg;
    }

    public void setLeft_arm_kg(double left_arm_kg) {
        this.left_arm_kg = left_arm_kg;
    }

    public double getRight_arm_kg() {
        return right_arm_kg;
    }

    public void setRight_arm_kg(double right_arm_kg) {
        this.right_arm_kg = right_arm_kg;
    }

    public double getLeft_leg_kg() {
        return left_leg_kg;
    }

    public void setLeft_leg_kg(double left_leg_kg) {
        this.left_leg_kg = left_leg_kg;
    }

    public double getRight_leg_kg() {
        return right_leg_kg;
    }

    public void setRight_leg_kg(double right_leg_kg) {
        this.right_leg_kg = right_leg_kg;
    }

    public double getAll_body_kg() {
        return all_body_kg;
    }

    public void setAll_body_kg(double all_body_kg) {
        this.all_body_kg = all_body_kg;
    }

    public double getLeft_arm_muscle_kg() {
        return left_arm_muscle_kg;
    }

    public void setLeft_arm_muscle_kg(double left_arm_muscle_kg) {
        this.left_arm_muscle_kg = left_arm_muscle_kg;
    }

    public double getRight_arm_muscle_kg() {
        return right_arm_muscle_kg;
    }

    public void setRight_arm_muscle_kg(double right_arm_muscle_kg) {
        this.right_arm_muscle_kg = right_arm_muscle_kg;
    }

    public double getLeft_leg_muscle_kg() {
        return left_leg_muscle_kg;
    }

    public void setLeft_leg_muscle_kg(double left_leg_muscle_kg) {
        this.left_leg_muscle_kg = left_leg_muscle_kg;
    }

    public double getRight_leg_muscle_kg() {
        return right_leg_muscle_kg;
    }

    public void setRight_leg_muscle_kg(double right_leg_muscle_kg) {
        this.right_leg_muscle_kg = right_leg_muscle_kg;
    }

    public double getAll_body_muscle_kg() {
        return all_body_muscle_kg;
    }

    public void setAll_body_muscle_kg(double all_body_muscle_kg) {
        this.all_body_muscle_kg = all_body_muscle_kg;
    }

    /**
     * Fields print in declaration order. The string is built by hand, so a field added to the
     * class is missing from this output until it is listed here.
     */
    @Override
    public String toString() {
        return "ICWeightExtData{" +
                "left_arm=" + left_arm +
                ", right_arm=" + right_arm +
                ", left_leg=" + left_leg +
                ", right_leg=" + right_leg +
                ", all_body=" + all_body +
                ", left_arm_kg=" + left_arm_kg +
                ", right_arm_kg=" + right_arm_kg +
                ", left_leg_kg=" + left_leg_kg +
                ", right_leg_kg=" + right_leg_kg +
                ", all_body_kg=" + all_body_kg +
                ", left_arm_muscle=" + left_arm_muscle +
                ", right_arm_muscle=" + right_arm_muscle +
                ", left_leg_muscle=" + left_leg_muscle +
                ", right_leg_muscle=" + right_leg_muscle +
                ", all_body_muscle=" + all_body_muscle +
                ", left_arm_muscle_kg=" + left_arm_muscle_kg +
                ", right_arm_muscle_kg=" + right_arm_muscle_kg +
                ", left_leg_muscle_kg=" + left_leg_muscle_kg +
                ", right_leg_muscle_kg=" + right_leg_muscle_kg +
                ", all_body_muscle_kg=" + all_body_muscle_kg +
                '}';
    }
}
