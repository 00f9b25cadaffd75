// Stand-in for the analysis engine's shallow parser: traversal of shallow entities.
package eu.cqse.check.framework.shallowparser.framework;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

/** Finds entities in entity trees. */
public class ShallowEntityTraversalUtils {

	/** Returns the entities of the type among the entities and their descendants, in pre-order. */
	public static List<ShallowEntity> listEntitiesOfType(Collection<ShallowEntity> entities, EShallowEntityType type) {
		List<ShallowEntity> result = new ArrayList<>();
		for (ShallowEntity entity : entities) {
			if (entity.getType() == type) {
				result.add(entity);
			}
			result.addAll(listEntitiesOfType(entity.getChildren(), type));
		}
		return result;
	}

	/** Returns the entities that match the filter among the entities and their descendants, in pre-order. */
	public static List<ShallowEntity> selectEntities(Collection<ShallowEntity> entities,
			Predicate<ShallowEntity> filter) {
		List<ShallowEntity> result = new ArrayList<>();
		for (ShallowEntity entity : entities) {
			if (filter.test(entity)) {
				result.add(entity);
			}
			result.addAll(selectEntities(entity.getChildren(), filter));
		}
		return result;
	}

	/** Returns the methods among the entities and their descendants, not looking into methods. */
	public static List<ShallowEntity> listMethodsNonRecursive(Collection<ShallowEntity> entities) {
		List<ShallowEntity> result = new ArrayList<>();
		for (ShallowEntity entity : entities) {
			if (entity.getType() == EShallowEntityType.METHOD) {
				result.add(entity);
			} else {
				result.addAll(listMethodsNonRecursive(entity.getChildren()));
			}
		}
		return result;
	}

	/** Returns the innermost entity among the entities and their descendants whose lines hold the line. */
	public static Optional<ShallowEntity> findEntityForLine(int line, Collection<ShallowEntity> entities) {
		for (ShallowEntity entity : entities) {
			if (entity.getStartLine() <= line && line <= entity.getEndLine()) {
				return findEntityForLine(line, entity.getChildren()).or(() -> Optional.of(entity));
			}
		}
		return Optional.empty();
	}

	/** A visitor of entities, see {@link ShallowEntity#traverse(List, ShallowEntityVisitorBase)}. */
	public abstract static class ShallowEntityVisitorBase {

		/** Visits the entity; returns whether its children are visited. */
		public abstract boolean visit(ShallowEntity entity);
	}
}
