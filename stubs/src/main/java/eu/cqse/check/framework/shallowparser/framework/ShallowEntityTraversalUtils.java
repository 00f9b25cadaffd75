// Stand-in for the analysis engine's shallow parser: traversal of shallow entities.
package eu.cqse.check.framework.shallowparser.framework;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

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
}
