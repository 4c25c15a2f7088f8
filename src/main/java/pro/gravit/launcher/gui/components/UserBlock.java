/*
 * Fills a scene's player block: the constructor finds the three nodes, sets the bundled avatar
 * image when the runtime has it, then calls reset; reset reads the username from AuthService again
 * on every call, so calling it after a sign-in updates the name.
 */
package pro.gravit.launcher.gui.components;

import java.net.URL;

import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Pane;
import javafx.scene.shape.Rectangle;

import pro.gravit.launcher.gui.JavaFXApplication;
import pro.gravit.launcher.gui.helper.LookupHelper;
import pro.gravit.launcher.gui.scenes.AbstractScene;

/** The signed-in player's name, role and avatar ({@code #nickname}, {@code #role}, {@code #avatar}). */
public class UserBlock {
    private final JavaFXApplication application;
    private final Label nickname;
    private final Label role;
    private final ImageView avatar;

    public UserBlock(Pane layout, AbstractScene.SceneAccessor accessor) {
        this.application = accessor.getApplication();
        // LookupHelper throws LookupException when the view lacks any of these nodes, so a view
        // without one fails here.
        nickname = LookupHelper.lookup(layout, "#nickname");
        role = LookupHelper.lookup(layout, "#role");
        avatar = LookupHelper.lookup(layout, "#avatar");
        URL image = JavaFXApplication.getResourceURL("images/avatar.png");
        // A missing avatar.png leaves the image view empty rather than failing.
        if (image != null) {
            avatar.setImage(new Image(image.toString()));
        }
        reset();
    }

    public void reset() {
        String username = application.authService.getUsername();
        // A null username, as when nobody is signed in, shows an empty name.
        nickname.setText(username == null ? "" : username);
        role.setText("Игрок");
        // Rounded corners follow the size the scene gave the avatar.
        Rectangle clip = new Rectangle(avatar.getFitWidth(), avatar.getFitHeight());
        // Arcs of 8 round each corner; the clip is rebuilt on each reset.
        clip.setArcWidth(8);
        clip.setArcHeight(8);
        avatar.setClip(clip);
    }
}
