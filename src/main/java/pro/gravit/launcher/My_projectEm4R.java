/*
 * Subclass of mY_PrOJEcTlxOI that holds one My_pROjECtuSbc reference, set once by its constructor.
 */
package pro.gravit.launcher;

public class My_projectEm4R extends mY_PrOJEcTlxOI {
    public final My_pROjECtuSbc MY_PROjEcTj318;

    public My_projectEm4R(My_pROjECtuSbc value) {
        this.MY_PROjEcTj318 = value;
    }
}
