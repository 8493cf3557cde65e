// Stand-in for G4P (g4p_controls), which no registry serves: the one event MainAPP handles.
package g4p_controls;

/**
 * G4P's GEvent has many more constants, and this stub has only CLICKED.
 */
public enum GEvent {
	CLICKED
}
