// Stand-in for the analysis engine's shallow parser: traversal of shallow entities.
package eu.cqse.check.framework.shallowparser.framework;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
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
}
