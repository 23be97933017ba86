package xtc.server.taSvc.locking.protocol;

import java.util.Arrays;
import java.util.Collection;

/**
 * URIX is a tree lock protocol: R, U and X lock a node with its whole subtree, IR and IX announce
 * such locks below a node, RIX is R together with IX. Its R, U and X modes also serve as edge
 * modes when nodes and edges share one lock table.
 */
public class URIX implements EdgeLockProtocol<URIX.Mode> {

	public enum Mode implements TreeLockMode<Mode> {
		/**
		 * Each id is the row and column of its mode in both matrices, so it must equal the mode's
		 * position in this list.
		 */
		IR(0), IX(1), R(2), RIX(3), U(4), X(5);

		private static final boolean YE = true;
		private static final boolean NO = false;

		/** Compatibility matrix - indexed by requested mode, then held mode */
		private static final boolean[][] compatibility = new boolean[][] {
		//req/held  IR  IX  R   RIX U   X
		/* IR  */ { YE, YE, YE, YE, YE, NO },
		/* IX  */ { YE, YE, NO, NO, NO, NO },
		/* R   */ { YE, NO, YE, NO, NO, NO },
		/* RIX */ { YE, NO, NO, NO, NO, NO },
		/* U   */ { YE, NO, YE, NO, NO, NO },
		/* X   */ { NO, NO, NO, NO, NO, NO } };

		/** Conversion matrix - indexed by requested mode, then held mode */
		private static final Mode[][] conversions = new Mode[][] {
		//req/held  IR   IX   R    RIX  U  X
		/* IR  */ { IR,  IX,  R,   RIX, U, X },
		/* IX  */ { IX,  IX,  RIX, RIX, X, X },
		/* R   */ { R,   RIX, R,   RIX, U, X },
		/* RIX */ { RIX, RIX, RIX, RIX, X, X },
		/* U   */ { U,   X,   U,   X,   U, X },
		/* X   */ { X,   X,   X,   X,   X, X } };

		private final int id;

		Mode(int id) {
			this.id = id;
		}

		public Mode convert(Mode requestedMode) {
			// The requested mode picks the row and the held mode the column. For example, holding
			// IX and requesting R gives conversions[2][1] = RIX.
			return conversions[requestedMode.id][id];
		}

		public boolean isCompatible(Mode requestedMode) {
			// As in RUX, a U request may join a held R, but an R request is refused on a held U.
			return compatibility[requestedMode.id][id];
		}

		/**
		 * No mode here depends on the level, so escalation never changes it.
		 */
		public Mode escalate(int level) {
			return this;
		}

		/**
		 * True when the mode that the ancestor grants below already covers this one. An ancestor X
		 * implies every mode, and an ancestor R or RIX implies IR and R but not IX or U.
		 */
		public boolean implies(Mode ancestorMode, int level) {
			Mode implicit = ancestorMode.implicitlyGrantedChildMode();
			return (implicit != null) && (implicit.convert(this) == implicit);
		}

		/**
		 * @return the mode that this mode grants on every node below, null for the intention
		 *         modes
		 */
		public Mode implicitlyGrantedChildMode() {
			switch (this) {
			case R:
			case RIX:
				return R;
			case U:
				return U;
			case X:
				return X;
			default:
				return null;
			}
		}

		/**
		 * The read modes need IR on every ancestor; IX, RIX and X need IX.
		 */
		public Mode requiredParentMode() {
			switch (this) {
			case IR:
			case R:
			case U:
				return IR;
			default:
				return IX;
			}
		}

		public Mode requiredAncestorMode(int lockDepth) {
			return requiredParentMode();
		}

		public Mode implicitMode(int lockDepth) {
			return implicitlyGrantedChildMode();
		}
	}

	@Override
	public Collection<Mode> modes() {
		return Arrays.asList(Mode.values());
	}

	@Override
	public Mode getEdgeSharedMode() {
		return Mode.R;
	}

	@Override
	public Mode getEdgeUpdateMode() {
		return Mode.U;
	}

	@Override
	public Mode getEdgeExclusiveMode() {
		return Mode.X;
	}
}
