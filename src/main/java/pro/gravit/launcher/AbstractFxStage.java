/*
 * Abstract base for a JavaFX stage. On load it casts the loaded root to a Pane, finds the #header
 * pane, builds the controller from it, hands the root to the view model and applies a light blur
 * to #layout. FIneMiNeBwhhlM fills the root and header fields, runs initLayout and then calls the
 * superclass. Subclasses can set componentFactory before loading or override initLayout to change
 * how the controller is built.
 */
package pro.gravit.launcher;

import java.util.function.BiFunction;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.effect.GaussianBlur;
import javafx.scene.layout.Pane;

/**
 * Базовое окно с панелью заголовка (#header) и размытым слоем #layout.
 */
public abstract class AbstractFxStage extends fINeMinEQ7gltq {
    protected final fiNemINeCEg4mq factory;

    protected Pane header;

    protected FINemInEPxfPCU controller;

    protected BiFunction<Pane, fiNeminEMuv2cd, ? extends FINemInEPxfPCU> componentFactory = FINemInEPxfPCU::new;

    protected AbstractFxStage(String name, fiNeminEMuv2cd config) {
        super(name, config);
        factory = FinEmiNe02sAZz.FiNEmiNeyCxJDA();
    }

    @Override
    public abstract void FiNemInEo5AfqM();

    @Override
    protected abstract void FinEMINEMhXSt5();

    protected FIneMInEPl0Tmu getViewModel() {
        return fINEMinEWFKamp;
    }

    @Override
    public void FIneMiNeBwhhlM() {
        FINEmiNelB4TTf = (Pane) FinEMiNeZ8bIy1();
        // The header stays null when the root has no #header node. In that case getNode returns
        // null and initLayout passes null to the factory call.
        header = (Pane) fiNemINeCjMF4v.FinEMINEMhXSt5(FINEmiNelB4TTf, "#header").orElse(null);
        // Must run after the root and header fields are assigned, because initLayout reads both.
        initLayout();
        super.FIneMiNeBwhhlM();
    }

    protected void initLayout() {
        controller = FiNEmiNeyCxJDA(header, componentFactory);
        fINEMinEWFKamp.FiNEmiNeyCxJDA(FINEmiNelB4TTf);
        // Falls back to the root pane when no #layout node exists, so the blur then covers the
        // whole root, header included.
        Pane layout = (Pane) fiNemINeCjMF4v.FinEMINEMhXSt5(FINEmiNelB4TTf, "#layout").orElse(FINEmiNelB4TTf);
        layout.setEffect(new GaussianBlur(1));
    }

    protected void onReady() {
    }

    @Override
    public void b_() {
        fINEMinEWFKamp.fINEMINeIUbpNT();
    }

    @Override
    public void c_() {
        fINEMinEWFKamp.FiNemIneTCjYSn();
    }

    public Node getNode() {
        return header;
    }

    public static void animate(double time, EventHandler<ActionEvent> onFinished) {
        FineMinez2c9s3.FiNEmiNeyCxJDA(null, time, 0.0D, 1.0D, onFinished);
    }
}
