/*
 * Stand-in for the Niagara network driver (host side), written for this module's calls only:
 * the capture module's import reads these getters by reflection.
 */
package standin;

import javax.baja.sys.BComponent;

/** The driver network holding one {@link BNiagaraStation} per remote station. */
public class BNiagaraNetwork extends BComponent {
}
